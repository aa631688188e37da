/*
 * Shows one image in full screen. Picasso loads it from the URL passed as an intent extra by start
 * into the layout's image view. The load is tagged with the activity so that onDestroy can cancel
 * it if it is still pending.
 */
package com.renvovia.pbso.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ImageView;

import com.renvovia.pbso.R;
import com.squareup.picasso.Picasso;

/**
 * Activity for viewing the image in full screen mode
 */
public class FullScreenImageActivity extends BaseActivity {
  private static final String IMAGE_URL = "imageUrl";
  private Picasso picasso;

  public static void start(Context context, String imageUrl) {
    Intent intent = new Intent(context, FullScreenImageActivity.class);
    intent.putExtra(IMAGE_URL, imageUrl);
    context.startActivity(intent);
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.activity_full_screen_image);
    ImageView bulletinImageView = (ImageView)findViewById(R.id.bulletin_image);
    // The Picasso instance is kept so that onDestroy cancels by the same tag used for the load.
    picasso = Picasso.with(this);
    picasso.load(getIntent().getStringExtra(IMAGE_URL)).
      tag(this).into(bulletinImageView);
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    picasso.cancelTag(this);
  }
}
