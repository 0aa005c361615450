package com.lanneria.zanao.presentation;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.lanneria.zanao.R;
import com.lanneria.zanao.presentation.widget.MultiTouchViewPager;

public class ImageViewerActivity extends AppCompatActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();

        String[] urls = intent.getStringArrayExtra("urlList");
        int index = intent.getIntExtra("index", 0);

        this.setContentView(R.layout.activity_image_viewer_layout);
        MultiTouchViewPager viewPager = findViewById(R.id.viewpager);
    }
}
