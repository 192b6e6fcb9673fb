package com.calvotor.chronicle.libunitycustomaspectratio;

import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Insets;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.view.WindowMetrics;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.unity3d.player.UnityPlayerCompatActivity;

import java.io.InputStream;

/**
 * Hosts the Unity player between two bars in a LinearLayout so that, on screens wider than 16:9,
 * the game area stays 16:9 and the bars fill the rest.
 */
public class CustomUnityPlayerActivity extends UnityPlayerCompatActivity {
    final  float aspectRatio = 16.0f /9.0f;
    LinearLayout container = null;
    ImageView leftBar = null;
    ImageView rightBar = null;
    Bitmap sourceBitmap = null;
    BitmapDrawable tiledBackground = null;

    /**
     * Subclasses can return false to keep the plain Unity layout; onCreate then builds nothing and
     * updateLayout stays a no-op.
     */
    protected boolean isCustomLayoutEnabled() {
        return true;
    }


    @Override
    public void onConfigurationChanged(Configuration newConfig) {

        super.onConfigurationChanged(newConfig);
        // Re-apply the letterbox layout after any configuration change
        updateLayout();

    }

    /**
     * Needs every view and the bitmap from onCreate; on screens of 1.8 or narrower they stay null
     * and this returns at once. The decor view size is zero before the first layout, which gives a
     * NaN ratio; the comparison below then fails, so nothing changes.
     */
    private void updateLayout() {
        if(container == null) {
            return;
        }

        if(leftBar == null) {
            return;
        }

        if(rightBar == null) {
            return;
        }

        if(sourceBitmap == null) {
            return;
        }

        View playerDecorView = getWindow().getDecorView();
        Point display = new Point();

        display.x = playerDecorView.getWidth();
        display.y = playerDecorView.getHeight();
        boolean landscape = (display.y < display.x);
        int orientation = getResources().getConfiguration().orientation;

        // The configured orientation wins over the size comparison; ORIENTATION_UNDEFINED keeps
        // the size-based guess.
        if (Configuration.ORIENTATION_LANDSCAPE == orientation) {
            landscape = true;
        } else if (Configuration.ORIENTATION_PORTRAIT == orientation) {
            landscape = false;
        }

        // Long side over short side, so the ratio is at least 1 whatever the orientation;
        // 2400x1080 gives about 2.22.
        float originalAspectRatio = (float)  Math.max(display.x,display.y) / (float)  Math.min(display.x,display.y);
        if ( aspectRatio < originalAspectRatio ) {
            // The cached drawable is dropped on every call so it is rebuilt for the current bar
            // size. In landscape sourceBitmap is replaced by its scaled copy, so each rebuild
            // starts from the previous copy and not from the asset.
            if( tiledBackground != null) {
                leftBar.setImageDrawable(null);
                rightBar.setImageDrawable(null);
                tiledBackground = null;
            }

            if (landscape) {
                container.setOrientation(LinearLayout.HORIZONTAL);
                // Example: 2400x1080 gives a Unity width of (int)(1080 * 16 / 9) = 1920 and bars
                // of (2400 - 1920) / 2 = 240 each.
                int longsize = (display.y < display.x) ? display.x : display.y;
                int shortsize = (display.y < display.x) ? display.y : display.x;
                int horizontalMarginsSumForUnity = (int) (shortsize * aspectRatio);
                int horizontalMarginsSumForEach = (longsize - horizontalMarginsSumForUnity) / 2;

                leftBar.setLayoutParams(new LinearLayout.LayoutParams(horizontalMarginsSumForEach, shortsize));
                rightBar.setLayoutParams(new LinearLayout.LayoutParams(horizontalMarginsSumForEach, shortsize));
                // The player width is derived from the rounded bar width, so the three widths
                // always add up to longsize. With 2401 the bars are 240 and the player is 1921.
                mUnityPlayer.setLayoutParams(new LinearLayout.LayoutParams(longsize - horizontalMarginsSumForEach*2, shortsize));

                if(tiledBackground == null) {
                    Bitmap scaledBitmap = Bitmap.createScaledBitmap(sourceBitmap, horizontalMarginsSumForEach, sourceBitmap.getHeight(), false);
                    // createScaledBitmap can return the same instance when the size is unchanged;
                    // recycling it then would free the bitmap still in use.
                    if (sourceBitmap != scaledBitmap) {
                        sourceBitmap.recycle();
                        sourceBitmap = scaledBitmap;
                    }

                    BitmapDrawable backgroundDrawable = new BitmapDrawable(getResources(),  sourceBitmap);
                    // The strip is exactly one bar wide and repeats down the bar's height.
                    backgroundDrawable.setTileModeX(Shader.TileMode.CLAMP);
                    backgroundDrawable.setTileModeY(Shader.TileMode.REPEAT);
                    tiledBackground = backgroundDrawable;
                }
                if(leftBar != null) {
                    leftBar.setBackgroundDrawable(tiledBackground);
                }
                if(rightBar != null) {
                    rightBar.setBackgroundDrawable(tiledBackground);
                    // Mirrors the right bar so it reads as a reflection of the left one.
                    rightBar.setScaleX(-1);
                }

            } else  {

                container.setOrientation(LinearLayout.VERTICAL);
                int longsize = (display.x < display.y) ? display.y : display.x;
                int shortsize = (display.x < display.y) ? display.x : display.y;
                int verticalMarginsSumForUnity = (int) (shortsize * aspectRatio);
                // Example: 1080x2400 gives a Unity height of 1920 and bars 240 high.
                int verticalMarginsSumForEach = (longsize - verticalMarginsSumForUnity) / 2;

                leftBar.setLayoutParams(new LinearLayout.LayoutParams(shortsize, verticalMarginsSumForEach));
                rightBar.setLayoutParams(new LinearLayout.LayoutParams(shortsize, verticalMarginsSumForEach));
                mUnityPlayer.setLayoutParams(new LinearLayout.LayoutParams( shortsize, longsize - verticalMarginsSumForEach*2));

                if(tiledBackground == null) {
                    Matrix rotateMatrix = new Matrix();
                    rotateMatrix.postRotate(90);

                    // Swaps width and height before the 90 degree turn, so after rotation the
                    // strip has the source's original width and height.
                    Bitmap scaledBitmap = Bitmap.createScaledBitmap(sourceBitmap, sourceBitmap.getHeight(), sourceBitmap.getWidth(), true);
                    Bitmap rotatedBitmap =  Bitmap.createBitmap(scaledBitmap, 0, 0, scaledBitmap.getWidth(), scaledBitmap.getHeight(), rotateMatrix, true);
                    // The swapped copy is only a step; sourceBitmap stays as it was for the next call.
                    if (sourceBitmap != scaledBitmap) {
                        scaledBitmap.recycle();
                    }


                    // Fits the rotated strip to the bar height; it is then tiled across the width.
                    Bitmap resizedBitmap = Bitmap.createScaledBitmap(rotatedBitmap, rotatedBitmap.getWidth(), verticalMarginsSumForEach, false);

                    if (resizedBitmap != rotatedBitmap) {
                        rotatedBitmap.recycle();
                    }
                    BitmapDrawable backgroundDrawable = new BitmapDrawable(getResources(),  resizedBitmap);
                    backgroundDrawable.setTileModeY(Shader.TileMode.CLAMP);
                    backgroundDrawable.setTileModeX(Shader.TileMode.REPEAT);
                    tiledBackground = backgroundDrawable;

                }
                if(leftBar != null) {
                    leftBar.setBackgroundDrawable(tiledBackground);
                }
                if(rightBar != null) {
                    rightBar.setBackgroundDrawable(tiledBackground);
                    rightBar.setScaleX(-1);
                }
            }

        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        if( isCustomLayoutEnabled()) {
            WindowManager windowManager = getWindowManager();
            if (null != windowManager) {
                Point display = new Point();

                // From API 30 the size comes from the window bounds minus navigation bar and
                // cutout insets, counted even while they are hidden. Before that the full real
                // display size is used.
                if (Build.VERSION.SDK_INT >= 30) {
                    WindowMetrics metrics = windowManager.getCurrentWindowMetrics();
                    Insets insets = metrics.getWindowInsets().getInsetsIgnoringVisibility(WindowInsets.Type.navigationBars() | WindowInsets.Type.displayCutout());
                    int insetsWidth = insets.right + insets.left;
                    int insetsHeight = insets.top + insets.bottom;
                    Rect currentWindow = metrics.getBounds();
                    display.x = currentWindow.width() - insetsWidth;
                    display.y = currentWindow.height() - insetsHeight;
                }
                else {
                    Display defaultDisplay = windowManager.getDefaultDisplay();
                    if (null != defaultDisplay) {
                        defaultDisplay.getRealSize(display);
                        defaultDisplay.getSize(new Point());
                    }
                }

                boolean landscape = (display.y < display.x);

                float defaultAspectRatio = (float)  Math.max(display.x,display.y) / (float)  Math.min(display.x,display.y);
                // 16:9 is about 1.78, so only clearly wider screens get bars; otherwise the fields
                // stay null.
                if( defaultAspectRatio > 1.8f) {


                    container = new LinearLayout(this);
                    leftBar = new ImageView(this);
                    rightBar = new ImageView(this);
                    int color1 = Color.argb(255, 128, 0, 0);
                    int color2 = Color.argb(255, 0, 128, 0);
                    leftBar.setBackgroundColor(color1);
                    rightBar.setBackgroundColor(color2);
                    // The bars claim their own touches, so those touches go no further than the
                    // bars.
                    leftBar.setOnTouchListener(new TouchConsumer());
                    rightBar.setOnTouchListener(new TouchConsumer());

                    if (landscape) {
                        container.setOrientation(LinearLayout.HORIZONTAL);

                        int horizontalMarginsSumForUnity =  (int) (display.y * aspectRatio);
                        int horizontalMarginsSumForEach = (display.x - horizontalMarginsSumForUnity ) / 2;

                        leftBar.setLayoutParams(new LinearLayout.LayoutParams(horizontalMarginsSumForEach, display.y));
                        rightBar.setLayoutParams(new LinearLayout.LayoutParams(horizontalMarginsSumForEach, display.y));
                        mUnityPlayer.setLayoutParams(new LinearLayout.LayoutParams( display.x - horizontalMarginsSumForEach*2, display.y));

                    } else  {

                        container.setOrientation(LinearLayout.VERTICAL);

                        int verticalMarginsSumForUnity =  (int) (display.x * aspectRatio);
                        int verticalMarginsSumForEach = (display.y - verticalMarginsSumForUnity ) / 2;

                        leftBar.setLayoutParams(new LinearLayout.LayoutParams( display.x, verticalMarginsSumForEach));
                        rightBar.setLayoutParams(new LinearLayout.LayoutParams( display.x, verticalMarginsSumForEach));
                        mUnityPlayer.setLayoutParams(new LinearLayout.LayoutParams( display.x, display.y - verticalMarginsSumForEach*2));
                    }

                    container.setLayoutParams(new LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.WRAP_CONTENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT));

                    container.addView(leftBar);
                    // The container becomes the content view, so it takes over the player's system
                    // UI flags.
                    container.setSystemUiVisibility(mUnityPlayer.getSystemUiVisibility());

                    // super.onCreate already attached the player to a parent; a view that still
                    // has a parent cannot be added to another.
                    ViewGroup unityPlayerParent = (ViewGroup) mUnityPlayer.getParent();
                    if (null != unityPlayerParent) {
                        unityPlayerParent.removeView(mUnityPlayer);
                    }

                    // Child order sets the layout: left bar, player, right bar.
                    container.addView(mUnityPlayer);
                    container.addView(rightBar);

                    setContentView(container);
                    AssetManager assetManager = getResources().getAssets();
                    if(null != assetManager) {
                        InputStream stream = null;
                        try {
                            stream = assetManager.open("XBG00.png");

                            BitmapFactory.Options options = new BitmapFactory.Options();
                            // First pass reads only the bounds and returns no bitmap. It consumes
                            // the stream, so the asset is opened again below.
                            options.inJustDecodeBounds = true;

                            Bitmap sourceBitmapVertical = BitmapFactory.decodeStream(stream, null, options);

                            try {
                                stream.close();
                            }catch(Exception closeDecodeException) {

                            }

                            if (sourceBitmapVertical != null) {
                                sourceBitmapVertical.recycle();
                            }

                            float verticalDensity = getResources().getDisplayMetrics().density;
                            stream = assetManager.open("XBG00.png");

                            // Decoding is not density-scaled; the width alone is then multiplied
                            // by the density. A 100 px wide image at density 2.75 becomes 275 px
                            // wide with its height unchanged.
                            options.inJustDecodeBounds = false;
                            options.inScaled = false;
                            options.inDensity = DisplayMetrics.DENSITY_DEFAULT;

                            Bitmap decodedBitmap = BitmapFactory.decodeStream(stream, null, options);
                            Bitmap scaledBitmap = Bitmap.createScaledBitmap(decodedBitmap, (int) (decodedBitmap.getWidth() * verticalDensity) , decodedBitmap.getHeight(), false);
                            if (decodedBitmap != scaledBitmap) {
                                decodedBitmap.recycle();
                            }
                            BitmapDrawable backgroundDrawable = new BitmapDrawable(getResources(), scaledBitmap);
                            sourceBitmap = backgroundDrawable.getBitmap();

                        }
                        catch (Exception exception) {

                        }
                        finally {
                            if (null != stream) {
                                try {
                                    stream.close();
                                }catch(Exception closeStreamException) {

                                }
                            }
                        }
                    }
                }
            }

        }

    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus)
    {
        super.onWindowFocusChanged(hasFocus);
        // Focus arrives after the window is laid out, when the decor view has a real size to
        // measure.
        if (hasFocus) {
            updateLayout();
        }
    }

    /**
     * Returns true for every event, so the bar consumes the whole gesture.
     */
    static class TouchConsumer implements View.OnTouchListener {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            return true;
        }
    }

}
