/*
 * Full-screen pager over the images in the urlList extra, opened at the page given by the index
 * extra. Each page is a new ImageView filled by Glide, and it is removed from the container when
 * the pager destroys it. A long press is passed to the big-image long-click listener set on the
 * ImagePreview singleton, if one is set.
 */
package com.lanneria.zanao.presentation;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.PagerAdapter;

import com.bumptech.glide.Glide;
import com.lanneria.zanao.R;
import com.lanneria.zanao.presentation.widget.MultiTouchViewPager;

import cc.shinichi.library.ImagePreview;

public class ImageViewerActivity extends AppCompatActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();

        // urlList must be present, since getCount reads its length.
        String[] urls = intent.getStringArrayExtra("urlList");
        // Defaults to the first image.
        int index = intent.getIntExtra("index", 0);

        this.setContentView(R.layout.activity_image_viewer_layout);
        MultiTouchViewPager viewPager = findViewById(R.id.viewpager);
        // One full-screen image a page; a long press goes to the preview's listener.
        viewPager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return urls.length;
            }

            @Override
            public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
                // instantiateItem returns the view itself as the page key, so an identity check is
                // enough.
                return view == object;
            }

            @NonNull
            @Override
            public Object instantiateItem(@NonNull ViewGroup container, int position) {
                ImageView image = new ImageView(ImageViewerActivity.this);
                Glide.with(ImageViewerActivity.this).load(urls[position]).into(image);
                // Reports the press as handled only when a listener exists and returns true;
                // position is the page's index in urls.
                image.setOnLongClickListener(v -> ImagePreview.getInstance().getBigImageLongClickListener() != null
                        && ImagePreview.getInstance().getBigImageLongClickListener().onLongClick(ImageViewerActivity.this, v, position));
                container.addView(image, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                return image;
            }

            @Override
            public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
                // The page key is the view itself, so it can be removed directly.
                container.removeView((View) object);
            }
        });
        // Called after setting the adapter so that there is a page count to move within.
        viewPager.setCurrentItem(index);
    }
}
