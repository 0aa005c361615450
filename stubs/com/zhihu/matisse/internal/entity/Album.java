// Stand-in for Matisse's album entity: the id of the "all images" album.
package com.zhihu.matisse.internal.entity;

public class Album {
    public static final String ALBUM_ID_ALL = String.valueOf(-1);
}
