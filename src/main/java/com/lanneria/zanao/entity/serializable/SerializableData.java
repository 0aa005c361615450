/*
 * Carries a string-keyed map of mixed values across an Android Parcel. writeToParcel writes the
 * entry count, then three items per entry: the key, a type tag and the value as text. The Parcel
 * constructor reads them back in the same order and rebuilds typed values from the tag, so both
 * sides must change in step. A value of any other type goes out as its toString under the string
 * tag and comes back as a String.
 */
package com.lanneria.zanao.entity.serializable;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class SerializableData implements Parcelable {
	public Map<String, Object> values = new HashMap<>();

	public SerializableData() {

	}
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(values.size());
		for (Map.Entry<String, Object> entry : values.entrySet()) {
			dest.writeString(entry.getKey());
			Object value = entry.getValue();
			if (value == null) {
				// A null value still writes a tag and a null string, which keeps the three-item
				// layout. On reading, the null tag falls through to the last branch and stores
				// null again.
				dest.writeString("null");
				dest.writeString(null);
			} else if (value instanceof String) {
				dest.writeString("string");
				dest.writeString((String) value);
			} else if (value instanceof JSONObject) {
				dest.writeString("json");
				dest.writeString(value.toString());
			} else if (value instanceof Number) {
				dest.writeString("number");
				dest.writeString(value.toString()); // 需重新转化
			} else if (value instanceof Boolean) {
				dest.writeString("boolean");
				dest.writeString(value.toString());
			} else {
				dest.writeString("string");
				dest.writeString(value.toString());
			}
		}
	}
	public SerializableData(Parcel in) {
		int size = in.readInt();
		for (int i = 0; i < size; i++) {
			String key = in.readString();
			String type = in.readString();
			String value = in.readString();
			if ("string".equals(type)) {
				values.put(key, value);
			} else if ("json".equals(type)) {
				try {
					values.put(key, new JSONObject(value));
				} catch (JSONException e) {
					e.printStackTrace();
					values.put(key, value);
				}
			} else if ("number".equals(type)) {
				try {
					// A dot selects Double, so a Float written as 1.5 comes back as the Double
					// 1.5.
					if (value.contains(".")) {
						values.put(key, Double.parseDouble(value));
					} else {
						long number = Long.parseLong(value);
						// Narrowing to int and back equals the long only when the value fits in
						// int range. So 42 is boxed as an Integer, while 5000000000 stays a Long.
						values.put(key, number == (int) number ? (Object) (int) number : number);
					}
				} catch (NumberFormatException e) {
					e.printStackTrace();
					// Text such as NaN or Infinity has no dot and fails Long.parseLong, so the raw
					// string is stored instead of a number.
					values.put(key, value);
				}
			} else if ("boolean".equals(type)) {
				values.put(key, Boolean.parseBoolean(value));
			} else {
				values.put(key, value);
			}
		}
	}

	public Object getValue(String key) {
		return values.get(key);
	}

	public Map<String, Object> getValues() {
		return values;
	}

	public void putValue(String key, Object value) {
		values.put(key, value);
	}

	/**
	 * Android rebuilds instances through this static CREATOR, which delegates to the Parcel
	 * constructor.
	 */
	public static final Creator<SerializableData> CREATOR = new Creator<SerializableData>() {
		@Override
		public SerializableData createFromParcel(Parcel in) {
			return new SerializableData(in);
		}

		@Override
		public SerializableData[] newArray(int size) {
			return new SerializableData[size];
		}
	};
}
