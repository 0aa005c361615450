package com.lanneria.zanao.modules;

import unnamed.HybridModule;
import unnamed.JsCallback;
import unnamed.ReadableHBMap;

public abstract class BaseModule extends HybridModule {
	/**
	 * 获取 js 应答对象(内部包含注册 success fail 回调集)
	 */
	public static class Responder {
		public JsCallback success;
		public JsCallback fail;
		public JsCallback complete;

		public Responder(ReadableHBMap properties) {
			success = properties.getCallback("success");
			fail = properties.getCallback("fail");
			complete = properties.getCallback("complete");
		}

		/**
		 * 通过 fail 回调返回结果到 js
		 * 类型 Object 可为空
		 */
		public void onFail(Object... result) {
			if (fail != null) {
				fail.call(result);
			}
			if (complete != null) {
				complete.call();
			}
		}

		/**
		 * 通过 success 回调返回结果到 js
		 * 类型 Object 可为空
		 */
		public void onSuccess(Object... result) {
			if (success != null) {
				success.call(result);
			}
			if (complete != null) {
				complete.call();
			}
		}

	}
}
