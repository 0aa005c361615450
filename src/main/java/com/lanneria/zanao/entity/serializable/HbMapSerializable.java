/*
 * Wraps one ReadableHBMap in a public field so it can be passed where a Serializable is required.
 */
package com.lanneria.zanao.entity.serializable;

import java.io.Serializable;

import unnamed.ReadableHBMap;

public class HbMapSerializable implements Serializable {
	public ReadableHBMap data;

	public void setData(ReadableHBMap data) {
		this.data = data;
	}

}
