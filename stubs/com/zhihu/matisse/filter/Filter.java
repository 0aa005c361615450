// Stand-in for Matisse's selection filter base.
package com.zhihu.matisse.filter;

public abstract class Filter {
    public static final int K = 1024;
}
