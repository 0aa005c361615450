/*
 * A JsModule subclass whose only behaviour is reporting the fixed module name "@STATIC" from
 * getModuleName.
 */
package com.brilaria.hybridge.modules;

import unnamed.JsModule;

public class JsStaticModule extends JsModule {

    /**
     * 业务级模块名称
     */
    private static final String STATIC_MODULE_NAME = "@STATIC";



    @Override
    public String getModuleName() {
        return STATIC_MODULE_NAME;
    }



}
