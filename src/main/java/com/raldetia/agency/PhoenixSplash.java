/*
 * Draws a full-screen launch view in the colors of a SplashPalette. It shows an animated gradient
 * backdrop, a rotating double ring behind the logo, a slogan, an indeterminate progress bar with a
 * status line, and a hidden retry button. The two inner View classes redraw themselves every 50 ms
 * while attached, so their motion needs no outside timer. failed() swaps the progress bar for the
 * retry button, and clicking that button runs the Runnable passed in.
 */
package com.raldetia.agency;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Insets;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.View;
import android.view.WindowInsets;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

final class PhoenixSplash extends FrameLayout {
    /**
     * These three views are kept as fields so failed() can switch them after construction.
     */
    private final ProgressBar progress;
    private final TextView status;
    private final Button retry;

    PhoenixSplash(Context context, SplashPalette colors, Runnable retryAction) {
        super(context);
        setBackgroundColor(colors.start);
        // Blocks automatic dark-mode recoloring on API 29 and up, so the palette colors render as
        // given.
        if (Build.VERSION.SDK_INT >= 29) setForceDarkAllowed(false);
        // Pads the whole view by the system bar and display cutout insets so content stays clear
        // of them. The insets are returned unconsumed, so children still receive them. Below API
        // 30 the older system-window inset getters are used instead.
        setOnApplyWindowInsetsListener((view, insets) -> {
            if (Build.VERSION.SDK_INT >= 30) {
                final Insets bars = insets.getInsets(WindowInsets.Type.systemBars()
                        | WindowInsets.Type.displayCutout());
                setPadding(bars.left, bars.top, bars.right, bars.bottom);
            } else {
                setPadding(insets.getSystemWindowInsetLeft(), insets.getSystemWindowInsetTop(),
                        insets.getSystemWindowInsetRight(), insets.getSystemWindowInsetBottom());
            }
            return insets;
        });

        // Added first so it sits behind every other child of the frame.
        addView(new Atmosphere(context, colors), new LayoutParams(-1, -1));

        final LinearLayout stage = new LinearLayout(context);
        stage.setOrientation(LinearLayout.VERTICAL);
        stage.setGravity(Gravity.CENTER);
        stage.setPadding(dp(28), dp(32), dp(28), dp(32));

        final TextView eyebrow = label("D A U N T L E S S   M E Y O R A", 11, colors.badge);
        eyebrow.setGravity(Gravity.CENTER);
        stage.addView(eyebrow);

        final FrameLayout sealStage = new FrameLayout(context);
        sealStage.addView(new OrbitalSeal(context, colors), new LayoutParams(-1, -1));
        final ImageView mark = new ImageView(context);
        mark.setImageResource(R.drawable.phoenix_mark);
        mark.setScaleType(ImageView.ScaleType.FIT_CENTER);
        // The mark is centered over the 220 by 242 dp seal stage, whose size also sets
        // OrbitalSeal's ring radius.
        final LayoutParams markParams = new LayoutParams(dp(148), dp(180), Gravity.CENTER);
        sealStage.addView(mark, markParams);
        final LinearLayout.LayoutParams sealParams = new LinearLayout.LayoutParams(dp(220), dp(242));
        sealParams.topMargin = dp(16);
        stage.addView(sealStage, sealParams);

        // The mark starts transparent and 12 dp low, then rises into place while fading in over
        // 650 ms.
        mark.setAlpha(0f);
        mark.setTranslationY(dp(12));
        mark.animate().alpha(1f).translationY(0f).setDuration(650L).start();

        final TextView slogan = label("RISE TOGETHER.", 28, colors.title);
        slogan.setTypeface(Typeface.create("sans-serif-black", Typeface.NORMAL));
        slogan.setGravity(Gravity.CENTER);
        stage.addView(slogan);
        final TextView quote = label("Your people. Your progress.\nOne agency. Endless possibilities.",
                14, colors.secondary);
        quote.setGravity(Gravity.CENTER);
        quote.setPadding(0, dp(12), 0, dp(28));
        stage.addView(quote);
        progress = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
        progress.setIndeterminate(true);
        progress.setIndeterminateTintList(ColorStateList.valueOf(colors.accent));
        stage.addView(progress, new LinearLayout.LayoutParams(dp(160), dp(4)));
        status = label("Opening your agency space…", 12, colors.secondary);
        status.setGravity(Gravity.CENTER);
        status.setPadding(0, dp(18), 0, 0);
        stage.addView(status);
        retry = new Button(context);
        retry.setText("Try again");
        retry.setAllCaps(false);
        retry.setTextColor(colors.buttonInk);
        // Clears the theme tint so the rounded GradientDrawable keeps colors.button.
        retry.setBackgroundTintList(null);
        final GradientDrawable button = new GradientDrawable();
        button.setColor(colors.button);
        button.setCornerRadius(dp(16));
        retry.setBackground(button);
        retry.setPadding(dp(24), dp(12), dp(24), dp(12));
        retry.setOnClickListener(view -> retryAction.run());
        // The button stays hidden until failed() shows it.
        retry.setVisibility(GONE);
        final LinearLayout.LayoutParams retryParams =
                new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        retryParams.topMargin = dp(20);
        stage.addView(retry, retryParams);

        final ScrollView scroller = new ScrollView(context);
        scroller.setBackgroundColor(Color.TRANSPARENT);
        // Fill-viewport lets the centered stage span the full height on tall screens and still
        // scroll on short ones.
        scroller.setFillViewport(true);
        scroller.addView(stage, new LayoutParams(-1, -2));
        final LayoutParams scrollParams = new LayoutParams(-1, -1);
        // Leaves a 52 dp band at the bottom where the footer sits, so scrolled content stops above
        // it.
        scrollParams.bottomMargin = dp(52);
        addView(scroller, scrollParams);

        final TextView footer = label("MEYORA AGENCY  ·  " + BuildConfig.VERSION_NAME,
                10, colors.footer);
        footer.setGravity(Gravity.CENTER);
        footer.setPadding(0, 0, 0, dp(32));
        addView(footer, new LayoutParams(-1, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
        setContentDescription("Dauntless Meyora. Rise together. Connecting to your agency.");
    }

    /**
     * Hides the progress bar, replaces the status text and reveals the retry button. Nothing in
     * this class hides the button or shows the progress bar again afterwards.
     */
    void failed() {
        progress.setVisibility(GONE);
        status.setText("Connection unavailable. Check your internet and retry.");
        retry.setVisibility(VISIBLE);
    }

    /**
     * Converts dp to pixels with the display density, rounded to the nearest pixel: 28 dp at
     * density 2.75 gives 77 px.
     */
    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    /**
     * Text size is in sp, the TextView default unit, and each label gets 3 dp of extra line
     * spacing.
     */
    private TextView label(String text, int size, int color) {
        final TextView value = new TextView(getContext());
        value.setText(text);
        value.setTextSize(size);
        value.setTextColor(color);
        value.setLineSpacing(dp(3), 1f);
        return value;
    }

    /**
     * Decorative full-bleed backdrop, hidden from accessibility services.
     */
    private static final class Atmosphere extends View {
        private final SplashPalette colors;
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        Atmosphere(Context context, SplashPalette colors) {
            super(context);
            this.colors = colors;
            setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            final float width = getWidth();
            final float height = getHeight();
            final float density = getResources().getDisplayMetrics().density;
            paint.setColor(Color.WHITE);
            paint.setStyle(Paint.Style.FILL);
            // A diagonal gradient runs from the top left to the bottom right through the palette's
            // start, middle and end colors.
            paint.setShader(new LinearGradient(0f, 0f, width, height,
                    new int[]{colors.start, colors.middle, colors.end}, null, Shader.TileMode.CLAMP));
            canvas.drawRect(0f, 0f, width, height, paint);

            // The glow centers 64 dp above the view's middle. Its base radius is a third of the
            // width capped at 115 dp, and the radial fade to fully transparent glow color spans
            // twice that radius. On a 360 dp wide view, 0.33 × 360 = 118.8 dp is capped to 115 dp,
            // so the glow reaches 230 dp.
            final float sealX = width / 2f;
            final float sealY = height / 2f - density * 64f;
            final float glowRadius = Math.min(width * 0.33f, density * 115f);
            paint.setShader(new RadialGradient(sealX, sealY, glowRadius * 2f,
                    new int[]{colors.glow, colors.glow & 0x00FFFFFF}, null, Shader.TileMode.CLAMP));
            canvas.drawCircle(sealX, sealY, glowRadius * 2f, paint);

            paint.setShader(null);
            paint.setStyle(Paint.Style.FILL);
            // Twenty particles are placed by fixed modular arithmetic, so they stay in the same
            // spots every frame. Index 1 lands at 92% of the width and 54% of the height with
            // radius 1.3 dp. Every third particle, starting at index 0, uses the accent color at
            // alpha 0x66; the rest use colors.particle.
            for (int index = 0; index < 20; index++) {
                final float x = ((index * 73 + 19) % 100) / 100f * width;
                final float y = ((index * 47 + 7) % 100) / 100f * height;
                paint.setColor(index % 3 == 0 ? (colors.accent & 0x00FFFFFF) | 0x66000000
                        : colors.particle);
                canvas.drawCircle(x, y, (index % 3 + 1) * 0.65f * density, paint);
            }
            // Schedules the next frame 50 ms later only while attached, so the redraw loop ends
            // once the view leaves the window.
            if (isAttachedToWindow()) postInvalidateDelayed(50L);
        }
    }

    /**
     * Draws two thin concentric rings, each carrying one accent arc that turns over time.
     */
    private static final class OrbitalSeal extends View {
        private final SplashPalette colors;
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final long started = SystemClock.uptimeMillis();

        OrbitalSeal(Context context, SplashPalette colors) {
            super(context);
            this.colors = colors;
            setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            final float density = getResources().getDisplayMetrics().density;
            final float centerX = getWidth() / 2f;
            final float centerY = getHeight() / 2f;
            // In the 220 by 242 dp seal stage the radius is 0.40 × 220 = 88 dp, and the outer ring
            // sits 12 dp further out at 100 dp.
            final float radius = Math.min(getWidth(), getHeight()) * 0.40f;
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(density);
            paint.setColor(colors.ring);
            canvas.drawCircle(centerX, centerY, radius, paint);
            canvas.drawCircle(centerX, centerY, radius + 12f * density, paint);

            // The angle makes one full turn every 18 seconds after creation: 4.5 s elapsed gives
            // 90 degrees. The inner 52-degree arc starts at angle − 65 and moves clockwise. The
            // outer 32-degree arc starts at 195 − angle and so turns the other way.
            final float angle = (((SystemClock.uptimeMillis() - started) % 18_000L) / 18_000f) * 360f;
            paint.setColor(colors.accent);
            paint.setStrokeWidth(2f * density);
            canvas.drawArc(centerX - radius, centerY - radius, centerX + radius, centerY + radius,
                    angle - 65f, 52f, false, paint);
            canvas.drawArc(centerX - radius - 12f * density, centerY - radius - 12f * density,
                    centerX + radius + 12f * density, centerY + radius + 12f * density,
                    195f - angle, 32f, false, paint);
            // Same 50 ms redraw loop as the backdrop, which ends when the view detaches.
            if (isAttachedToWindow()) postInvalidateDelayed(50L);
        }
    }
}
