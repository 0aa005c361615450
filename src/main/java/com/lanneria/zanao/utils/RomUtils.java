package com.lanneria.zanao.utils;

import android.os.Build;

import java.util.Locale;

/** The vendor system the phone runs. */
public class RomUtils {
    public static class Rom {
        private final String name;

        Rom(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }
    }

    public static Rom getRom() {
        switch (Build.MANUFACTURER.toLowerCase(Locale.ROOT)) {
            case "xiaomi":
            case "redmi":
                return new Rom("MIUI");
            case "huawei":
            case "honor":
                return new Rom("EMUI");
            case "oppo":
            case "realme":
            case "oneplus":
                return new Rom("ColorOS");
            case "vivo":
                return new Rom("OriginOS");
            case "samsung":
                return new Rom("OneUI");
            default:
                return new Rom("Android");
        }
    }

    public static String getRomVersion() {
        return Build.VERSION.INCREMENTAL;
    }
}
