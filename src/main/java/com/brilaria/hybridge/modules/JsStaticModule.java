package com.brilaria.hybridge.modules;

import unnamed.JsModule;

public class JsStaticModule extends JsModule {

    /**
     * 业务级方法名称
     */
    private static final String STATIC_METHOD_NAME = "@STATIC";



    @Override
    public String getModuleName() {
        return STATIC_METHOD_NAME;
    }



}
