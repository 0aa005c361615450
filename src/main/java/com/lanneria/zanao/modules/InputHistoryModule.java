/*
 * Keeps the static TestActivity.urlHistory list in step with JavaScript requests: addHistory
 * appends a url only if no equal entry exists, and deleteHistory removes the first equal entry if
 * there is one. Both reply "succeed!!!" through a BaseModule.Responder whether or not the list
 * changed.
 */
package com.lanneria.zanao.modules;

import com.lanneria.zanao.presentation.TestActivity;

import java.util.Objects;

import unnamed.ExposedMethod;
import unnamed.BridgeLevel;
import unnamed.HybridModule;
import unnamed.ReadableHBMap;

public class InputHistoryModule extends HybridModule {
    @ExposedMethod
    @BridgeLevel(level = 0)
    public void addHistory(ReadableHBMap map){
        String url = map.getString("url");
        boolean add = true;
        // The linear scan keeps entries unique, so a url already present, null included, is not
        // added again.
        for(int i = 0; i < TestActivity.urlHistory.size(); i ++){
            if(Objects.equals(TestActivity.urlHistory.get(i), url)){
                add = false;
                break;
            }
        }
        if(add)
            TestActivity.urlHistory.add(url);
        BaseModule.Responder responder = new BaseModule.Responder(map);
        responder.onSuccess("succeed!!!");
    }
    @ExposedMethod
    @BridgeLevel(level = 0)
    public void deleteHistory(ReadableHBMap map){
        String url = map.getString("url");
        // -1 marks no match, and remove(int) is then skipped, because the List contract makes an
        // index of -1 throw IndexOutOfBoundsException.
        int index = -1;
        for(int i = 0; i < TestActivity.urlHistory.size(); i ++){
            // Objects.equals lets a null url match a stored null entry without a
            // NullPointerException.
            if(Objects.equals(TestActivity.urlHistory.get(i), url)){
                index = i;
                break;
            }
        }
        if(index != -1)
            TestActivity.urlHistory.remove(index);
        BaseModule.Responder responder = new BaseModule.Responder(map);
        responder.onSuccess("succeed!!!");
    }
    @Override
    public String getModuleName() {
        return "InputHistory";
    }
}
