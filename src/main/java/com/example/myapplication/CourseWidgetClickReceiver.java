package com.example.myapplication;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.lanneria.zanao.presentation.CourseIndexActivity;

/** A tap on a course widget: opens the course index page for the week the widget shows. */
public class CourseWidgetClickReceiver extends BroadcastReceiver {
    public static final String ACTION_WIDGET_CLICK = "com.example.myapplication.ACTION_WIDGET_CLICK";
    public static final String COURSE_PAGE = "/course.html";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (!ACTION_WIDGET_CLICK.equals(intent.getAction())) {
            return;
        }
        context.startActivity(new Intent(context, CourseIndexActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                .putExtra("page_url", COURSE_PAGE)
                .putExtra("is_native", true)
                .putExtra("apply_animation", true)
                .putExtra("week", intent.getIntExtra("week", 0)));
    }
}
