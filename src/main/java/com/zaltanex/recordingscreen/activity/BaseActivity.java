/*
 * Registers every page with the App singleton while it is alive: each activity adds itself on
 * creation and removes itself on destruction, so App holds exactly the live pages.
 */
package com.zaltanex.recordingscreen.activity;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.zaltanex.recordingscreen.App;

/**
 * 所有页面的基类：加入App的Activity栈，以便强制更新时关闭全部页面
 */
public class BaseActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        App.getInstance().addActivity(this);
    }

    @Override
    protected void onDestroy() {
        App.getInstance().removeActivity(this);
        super.onDestroy();
    }
}
