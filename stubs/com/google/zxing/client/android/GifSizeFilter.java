// Stand-in for the GIF size filter given to Matisse: the system picker applies no filter.
package com.google.zxing.client.android;

import com.zhihu.matisse.filter.Filter;

public class GifSizeFilter extends Filter {
    public GifSizeFilter(int minWidth, int minHeight, int maxSizeInBytes) {
    }
}
