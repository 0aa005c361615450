package com.lanneria.zanao.presentation;

public class LBYActivity$DelayedLoader implements Runnable{
    public final LBYActivity activity;
    public LBYActivity$DelayedLoader (LBYActivity activity) {
        this.activity = activity;
    }
    @Override
    public void run () {
        try {
            // 等待一秒后重新加载页面
            Thread.sleep(1000);
            activity.runOnUiThread(new LBYActivity$DelayedLoader$LoadUrlTask(this));
            if(!activity.pageFinished)
                activity.runOnUiThread(new LBYActivity$DelayedLoader$ShowPlaceholderTask(this));
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }
}
