/*
 * Builds the update dialog in code: a header of title, version, message and two separator lines
 * sits above two overlapping pages, a confirm page with confirm and cancel buttons and a download
 * page with a title, percent text, progress bar and hide button. Each dialog string and background
 * is looked up by resource name in the host app, and construction throws IllegalArgumentException
 * if any of them is missing. Sizes and margins go through ScreenScaler so layout numbers follow
 * the screen. The owner switches pages, sets listeners and reports progress, either directly with
 * setProgress or through postProgress, which only queues a message on UpdateHandler.
 */
package com.calvatix.update.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.os.Message;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.calvatix.update.screen.ScreenScaler;

/**
 * 更新dialog view
 */
public class UpdateView extends RelativeLayout {
    /**
     * Names resolved at runtime by getResourceId; the host app must define each one or initViews
     * throws.
     */
    private final String dialogBackgroundName = "calvatix_update_dialog_bg";
    private final String buttonBackgroundName = "calvatix_update_button_bg";
    private final String progressBackgroundName = "calvatix_update_progress_bg";

    private final String titleStringName = "calvatix_update_title_content_string";
    private final String confirmStringName = "calvatix_update_confirm_button_content_string";
    private final String hideStringName = "calvatix_update_hide_content_string";
    private final String cancelStringName = "calvatix_update_cancel_button_content_string";
    private final String downloadStringName = "calvatix_update_download_content_string";

    /**
     * Created once in initViews and non-null after any constructor returns; the public methods
     * rely on that.
     */
    private TextView titleView;
    private TextView versionView;
    private TextView messageView;
    private Button confirmButton;
    private Button cancelButton;
    private Button hideButton;
    private RelativeLayout confirmPage;
    private RelativeLayout downloadPage;
    private TextView percentView;
    private TextView downloadTitleView;
    private ProgressBar progressBar;

    /**
     * Created by field initialization before initViews runs; postProgress sends messages with what
     * 1 to it.
     */
    private UpdateHandler handler = new UpdateHandler(this);


    /**
     * All three constructors call initViews, so inflating from XML and creating in code give the
     * same children.
     */
    public UpdateView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initViews(context);
    }

    public UpdateView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }

    public UpdateView(Context context) {
        super(context);
        initViews(context);
    }

    /**
     * Order matters: each view gets its id before a later sibling refers to it through BELOW or
     * RIGHT_OF, and both pages are placed at the same spot below the bottom line (id 1003).
     */
    private void initViews(Context context){
        //dialog background
        int id = getResourceId(context, dialogBackgroundName, "drawable");
        // getIdentifier returns 0 when no resource has that name and type, so 0 means the resource
        // is missing.
        if(id == 0){
            throw new IllegalArgumentException("the resource of update dialog background is not found, you need add a resource named "+ dialogBackgroundName +" in drawable folder.");
        }
        setBackgroundResource(id);

        ScreenScaler scaler = ScreenScaler.getInstance(context);
        //title
        titleView = new TextView(context);
        // ARGB colour: white with alpha 0xcc, about 80 percent opacity.
        titleView.setTextColor(0xccffffff);
        // The size is applied as raw pixels, so the value from scaleTextSize is used without any
        // further density scaling.
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, scaler.scaleTextSize(36.0F));
        //title content
        id = getResourceId(context, titleStringName, "string");
        if(id == 0){
            throw new IllegalArgumentException("the resource of update dialog title is not found, you need add a resource named "+ titleStringName +" in strings.xml");
        }
        titleView.setText(context.getString(id));
        // Id 1001 anchors the version text (RIGHT_OF, ALIGN_BOTTOM) and the title line (BELOW).
        titleView.setId(1001);
        LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        lp.addRule(ALIGN_PARENT_TOP);
        lp.addRule(ALIGN_PARENT_LEFT);
        lp.leftMargin = scaler.scaleWidth(46);
        lp.topMargin = scaler.scaleHeight(22);
        addView(titleView, lp);

        //version
        versionView = new TextView(context);
        versionView.setId(1111);
        versionView.setTextColor(0xccffffff);
        versionView.setTextSize(TypedValue.COMPLEX_UNIT_PX, scaler.scaleTextSize(32.0F));
        LayoutParams lp11 = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        // Puts the version directly right of the title with their bottom edges lined up.
        lp11.addRule(ALIGN_BOTTOM, 1001);
        lp11.addRule(RIGHT_OF, 1001);
        lp11.leftMargin = scaler.scaleWidth(5);
        lp11.rightMargin = scaler.scaleHeight(10);
        lp11.bottomMargin = scaler.scaleHeight(2);
        addView(versionView, lp11);


        //title line
        View titleLine = new View(context);
        titleLine.setBackgroundColor(0x4cffffff);
        titleLine.setId(1008);
        // A full-width bar 4 scaled units tall, inset by 2 scaled units on each side, 18 below the
        // title.
        LayoutParams lp2 = new LayoutParams(LayoutParams.MATCH_PARENT, scaler.scaleHeight(4));
        lp2.addRule(ALIGN_PARENT_LEFT);
        lp2.addRule(BELOW, 1001);
        lp2.leftMargin = scaler.scaleWidth(2);
        lp2.topMargin = scaler.scaleHeight(18);
        lp2.rightMargin = scaler.scaleWidth(2);
        addView(titleLine, lp2);
        //message
        messageView = new TextView(context);
        messageView.setTextColor(0xccffffff);
        messageView.setTextSize(TypedValue.COMPLEX_UNIT_PX, scaler.scaleTextSize(26.0F));
        messageView.setId(1002);
        LayoutParams lp3 = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        lp3.addRule(ALIGN_PARENT_LEFT);
        // The message follows the title line (id 1008); its id 1002 anchors the bottom line.
        lp3.addRule(BELOW, 1008);
        lp3.leftMargin = scaler.scaleWidth(46);
        lp3.topMargin = scaler.scaleHeight(20);
        lp3.rightMargin = scaler.scaleWidth(46);
        addView(messageView, lp3);

        //bottom line
        View bottomLine = new View(context);
        bottomLine.setBackgroundColor(0x33ffffff);
        bottomLine.setId(1003);
        // Height is a fixed 1 pixel, not scaled, so it stays a hairline on any screen; width is
        // scaled 560.
        LayoutParams lp4 = new LayoutParams(scaler.scaleWidth(560), 1);
        lp4.addRule(CENTER_HORIZONTAL);
        lp4.addRule(BELOW, 1002);
        lp4.topMargin = scaler.scaleHeight(22);
        addView(bottomLine, lp4);

        //====== confirm page =======
        confirmPage = new RelativeLayout(context);
        // Both pages are BELOW 1003 and centred, so they overlap; only visibility decides which
        // one shows.
        LayoutParams lp5 = new LayoutParams(scaler.scaleWidth(580), scaler.scaleHeight(180));
        lp5.addRule(CENTER_HORIZONTAL);
        lp5.addRule(BELOW, 1003);
        addView(confirmPage, lp5);

        //====== download page ======
        downloadPage = new RelativeLayout(context);
        // Starts GONE so the dialog first shows the confirm page.
        downloadPage.setVisibility(GONE);
        LayoutParams lp12 = new LayoutParams(scaler.scaleWidth(562), scaler.scaleHeight(180));
        lp12.addRule(CENTER_HORIZONTAL);
        lp12.addRule(BELOW, 1003);
        addView(downloadPage, lp12);


        //button background
        id = getResourceId(context, buttonBackgroundName, "drawable");
        if(id == 0){
            throw new IllegalArgumentException("the resource of update button background is not found, you need add a resource named "+ buttonBackgroundName +" in drawable folder.");
        }
        int buttonBackgroundId = id;

        //confirm button
        confirmButton = new Button(context);
        confirmButton.setTextColor(0xccffffff);
        confirmButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, scaler.scaleTextSize(30.0F));
        //confirm content
        id = getResourceId(context, confirmStringName, "string");
        if(id == 0){
            throw new IllegalArgumentException("the resource of update confirm button content is not found, you need add a resource named "+ confirmStringName +" in strings.xml");
        }
        confirmButton.setText(context.getString(id));
        confirmButton.setBackgroundResource(buttonBackgroundId);
        // Id 1004 anchors the cancel button below it.
        confirmButton.setId(1004);
        LayoutParams lp6 = new LayoutParams(scaler.scaleWidth(580), scaler.scaleHeight(80));
        lp6.addRule(CENTER_HORIZONTAL);
        // Added to confirmPage rather than to this view, so its rules are relative to the page.
        confirmPage.addView(confirmButton, lp6);

        //cancel button
        cancelButton = new Button(context);
        cancelButton.setTextColor(0xccffffff);
        cancelButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, scaler.scaleTextSize(30.0F));
        //cancel title content
        id = getResourceId(context, cancelStringName, "string");
        if(id == 0){
            throw new IllegalArgumentException("the resource of update cancel button content is not found, you need add a resource named "+ cancelStringName +" in strings.xml");
        }
        cancelButton.setText(context.getString(id));
        cancelButton.setBackgroundResource(buttonBackgroundId);
        LayoutParams lp7 = new LayoutParams(scaler.scaleWidth(580), scaler.scaleHeight(80));
        // Cancel sits 10 scaled units below confirm: 80 + 10 + 80 = 170, inside the page's 180
        // height.
        lp7.addRule(BELOW, 1004);
        lp7.addRule(CENTER_HORIZONTAL);
        lp7.topMargin = scaler.scaleHeight(10);
        confirmPage.addView(cancelButton, lp7);


        //====== download page ======
        downloadTitleView = new TextView(context);
        downloadTitleView.setTextColor(0xccffffff);
        downloadTitleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, scaler.scaleTextSize(24.0F));
        //download title content
        id = getResourceId(context, downloadStringName, "string");
        if(id == 0){
            throw new IllegalArgumentException("the resource of update download title is not found, you need add a resource named "+ downloadStringName +" in strings.xml");
        }
        downloadTitleView.setText(context.getString(id));
        // Id 1005 anchors the progress bar below it.
        downloadTitleView.setId(1005);
        LayoutParams lp8 = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        lp8.addRule(ALIGN_PARENT_LEFT);
        lp8.addRule(ALIGN_PARENT_TOP);
        lp8.topMargin = scaler.scaleHeight(20);
        downloadPage.addView(downloadTitleView, lp8);

        //percent text view
        percentView = new TextView(context);
        percentView.setTextColor(0xb2ffffff);
        percentView.setTextSize(TypedValue.COMPLEX_UNIT_PX, scaler.scaleTextSize(22.0F));
        percentView.setText("0%");
        LayoutParams lp10 = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        lp10.addRule(ALIGN_PARENT_RIGHT);
        lp10.addRule(ALIGN_PARENT_TOP);
        lp10.topMargin = scaler.scaleHeight(20);
        downloadPage.addView(percentView, lp10);

        //progressBar
        progressBar = new ProgressBar(context, null,android.R.attr.progressBarStyleHorizontal);
        id = getResourceId(context, progressBackgroundName, "drawable");
        if(id == 0){
            throw new IllegalArgumentException("the resource of update progress background is not found, you need add a resource named "+ progressBackgroundName +" in drawable folder.");
        }
        Drawable progressDrawable = getResources().getDrawable(id);
        // The loaded drawable is rebuilt at the bar's exact size, 562 x 22 scaled, so bitmap
        // layers fill the bar; clip is false here because scaleDrawable decides clipping per
        // layer.
        progressDrawable = scaleDrawable(progressDrawable, false, new Rect(0,0, scaler.scaleWidth(562)
                , scaler.scaleHeight(22)));
        progressBar.setProgressDrawable(progressDrawable);
        // Max 100 matches the 0 to 100 range that setProgress clamps to.
        progressBar.setMax(100);
        progressBar.setProgress(0);
        // Id 10000 anchors the hide button 20 scaled units below the bar.
        progressBar.setId(10000);
        LayoutParams lp9 = new LayoutParams(scaler.scaleWidth(562), scaler.scaleHeight(22));
        lp9.addRule(CENTER_HORIZONTAL);
        lp9.addRule(BELOW, 1005);
        lp9.topMargin = scaler.scaleHeight(8);
        downloadPage.addView(progressBar, lp9);

        //hide button on download page
        hideButton = new Button(context);
        hideButton.setTextColor(0xccffffff);
        hideButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, scaler.scaleTextSize(30.0F));
        //hide content
        id = getResourceId(context, hideStringName, "string");
        if(id == 0){
            throw new IllegalArgumentException("the resource of update hide button content is not found, you need add a resource named "+ hideStringName +" in strings.xml");
        }
        hideButton.setText(context.getString(id));
        hideButton.setBackgroundResource(buttonBackgroundId);
        hideButton.setId(10001);
        LayoutParams lp13 = new LayoutParams(scaler.scaleWidth(580), scaler.scaleHeight(80));
        lp13.addRule(BELOW, 10000);
        lp13.topMargin = scaler.scaleHeight(20);
        lp13.addRule(CENTER_HORIZONTAL);
        downloadPage.addView(hideButton, lp13);
    }

    /**
     * 只显示单个按钮
     */
    public final void showSingleButton(){
        // Hides cancel and adds CENTER_IN_PARENT so the remaining button is centred in the
        // 180-tall confirm page; setLayoutParams is needed for the changed rule to be laid out
        // again.
        if(cancelButton!=null){
            cancelButton.setVisibility(GONE);
        }
        LayoutParams lp = (LayoutParams)confirmButton.getLayoutParams();
        lp.addRule(CENTER_IN_PARENT);
        confirmButton.setLayoutParams(lp);
    }

    /**
     * create the layout in download page where not hide button when showing download page
     */
    public final void showDownloadLayout(){
        // Without the hide button, the title and percent text move down from 20 to 60 scaled units
        // to fill the freed space; this changes margins only, and showDownloadPage still has to be
        // called to reveal the page.
        if(hideButton!=null){
            hideButton.setVisibility(GONE);
        }
        //download title's top margin
        LayoutParams lp = (LayoutParams)downloadTitleView.getLayoutParams();
        lp.topMargin = ScreenScaler.getInstance(getContext()).scaleHeight(60);
        downloadTitleView.setLayoutParams(lp);
        //percent text view reset
        lp = (LayoutParams)percentView.getLayoutParams();
        lp.topMargin = ScreenScaler.getInstance(getContext()).scaleHeight(60);
        percentView.setLayoutParams(lp);
    }

    /**
     * set hide request listener in downloading page
     * @param l listener
     */
    public final void setHideListener(OnClickListener l){
        // Replaces any previous listener; these setters work only after initViews has created the
        // buttons.
        hideButton.setOnClickListener(l);
    }

    /**
     * confirm button listener
     * @param l OnClickListener
     */
    public final void setConfirmListener(OnClickListener l){
        confirmButton.setOnClickListener(l);
    }

    /**
     * cancel button listener
     * @param l OnClickListener
     */
    public final void setCancelListener(OnClickListener l){
        cancelButton.setOnClickListener(l);
    }

    /**
     * set message
     * @param message text
     */
    public final void setMessage(String message){
        messageView.setText(message);
    }

    /**
     * set version
     * @param version text
     */
    public final void setVersion(String version){
        versionView.setText(version);
    }


    /**
     * set title
     * @param title text
     */
    public final void setTitle(String title){
        titleView.setText(title);
    }

    /**
     * post the progress at background thread, the UI thread will receive the message
     * @param progress 0-100
     */
    public final void postProgress(int progress){
        if(handler!=null){
            // Progress goes in arg1 and arg2 is unused; nothing is clamped here.
            Message msg = handler.obtainMessage(1, progress, 0);
            handler.sendMessage(msg);
        }
    }

    /**
     * set the progress at UI thread
     * @param progress 0-100
     */
    public final void setProgress(int progress){
        // Clamps out-of-range input so text and bar agree, e.g. 130 becomes 100 and -5 becomes 0.
        if(progress<0){
            progress = 0;
        }else if(progress>100){
            progress = 100;
        }
        if(percentView!=null){
            percentView.setText(progress + "%");
        }
        if(progressBar!=null){
            progressBar.setProgress(progress);
        }
    }

    /**
     * show the download page
     */
    public final void showDownloadPage(){
        // Gives the hide button focus for key navigation; after showDownloadLayout has hidden it,
        // the request has no effect because a GONE view cannot take focus.
        confirmPage.setVisibility(GONE);
        downloadPage.setVisibility(VISIBLE);
        hideButton.requestFocus();
    }

    /**
     * show the confirm page
     */
    public final void showConfirmPage(){
        // Does not move focus; call requestConfirmFocus for that.
        confirmPage.setVisibility(VISIBLE);
        downloadPage.setVisibility(GONE);
    }


    /**
     * request the confirm button focus
     */
    public final void requestConfirmFocus(){
        confirmButton.requestFocus();
    }

    /**
     * get resource id
     * @param context context
     * @param name resource name
     * @param defType resource type
     * @return id
     */
    public static int getResourceId(Context context, String name, String defType){
        // Looks the name up in the app's own package; a null context gives 0, which initViews
        // treats as a missing resource.
        return context == null?0:context.getResources().getIdentifier(name, defType, context.getPackageName());
    }


    /**
     * 对LayerDrawable和BitmapDrawable进行拉伸
     * @param drawable drawable输入的drawable
     * @param clip 是否包装成ClipDrawable
     * @param rect 拉伸的目标尺寸
     * @return drawable
     */
    private static Drawable scaleDrawable(Drawable drawable, boolean clip, Rect rect) {
        // A layer list is rebuilt layer by layer; layers with the progress or secondaryProgress id
        // get clip true so the bar can reveal them by level, while the background layer stays
        // whole.
        if (drawable instanceof LayerDrawable) {
            LayerDrawable background = (LayerDrawable) drawable;
            int n = background.getNumberOfLayers();
            Drawable[] arrayDrawable = new Drawable[n];

            for (int i = 0; i < n; ++i) {
                int id = background.getId(i);
                arrayDrawable[i] = scaleDrawable(background.getDrawable(i),
                        (id == android.R.id.progress || id == android.R.id.secondaryProgress), rect);
            }

            // A new LayerDrawable carries no layer ids, so they are copied back below; without
            // them the progress layers could not be found by id.
            LayerDrawable newBg = new LayerDrawable(arrayDrawable);

            for (int i = 0; i < n; ++i) {
                newBg.setId(i, background.getId(i));
            }

            return newBg;

        } else if (drawable instanceof BitmapDrawable) {
            Bitmap originalBitmap = ((BitmapDrawable) drawable).getBitmap();

            // Scales each axis separately, e.g. a 10 x 22 bitmap to a 562 x 22 rect gives
            // widthScale 56.2 and heightScale 1.0.
            float widthScale = ((float)rect.width()) / originalBitmap.getWidth();
            float heightScale = ((float)rect.height()) / originalBitmap.getHeight();
            Matrix m = new Matrix();

            m.postScale(widthScale, heightScale);
            // If scaling fails, including an Error such as running out of memory, the unscaled
            // bitmap is kept and used below.
            try {
                originalBitmap = Bitmap.createBitmap(originalBitmap, 0, 0, originalBitmap.getWidth(),
                        originalBitmap.getHeight(), m, true);
            } catch (Exception e) {
                e.printStackTrace();
            } catch (Error e) {
                e.printStackTrace();
            }

            // Eight radii of 5 give every corner a 5-pixel x and y radius; with no inner rect the
            // shape is a solid rounded rectangle.
            RoundRectShape roundRect = new RoundRectShape(new float[] {
                    5, 5, 5, 5, 5, 5, 5, 5 }, null, null);

            ShapeDrawable dr = new ShapeDrawable(roundRect);

            // REPEAT tiles the bitmap horizontally past its width, and CLAMP repeats its edge
            // pixels vertically past its height.
            BitmapShader mBitmapShader = new BitmapShader(originalBitmap,
                    Shader.TileMode.REPEAT, Shader.TileMode.CLAMP);

            dr.getPaint().setShader(mBitmapShader);
            if (clip) {
                // A left-anchored horizontal ClipDrawable shows a share of its width set by its
                // level, from 0 to 10000.
                ClipDrawable d = new ClipDrawable(dr, Gravity.LEFT,
                        ClipDrawable.HORIZONTAL);
                return d;
            } else {
                return dr;
            }
        }
        // Any other drawable type is returned unchanged, without resizing.
        return drawable;
    }

}
