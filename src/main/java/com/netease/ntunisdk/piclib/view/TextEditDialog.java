/*
 * Shows a text-entry dialog with an EditText and a group of seven color radio buttons. Callers
 * read the typed text and chosen color through getText and getColor. onCreate inflates the layout
 * and wires the listeners. The first time the window gains focus, a layout listener is installed
 * that moves the color row and scroll area when the visible height changes by more than 200 px. A
 * keyboard request is also posted 50 ms after each focus gain. Text is copied into the text field
 * only by the done button, by a background click or by iniTextEdit.
 */
package com.netease.ntunisdk.piclib.view;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.netease.ntunisdk.piclib.utils.ResUtil;

/**
 * 编辑文本对话框类
 */
public class TextEditDialog extends Dialog {
    /**
     * Assigned in onCreate, so iniTextEdit and the click handlers need the dialog to have been
     * created first.
     */
    private EditText et;
    private InputMethodManager    imm;
    private String                text;
    private int                   textColor;
    private View                  rootView;
    private Handler               delayHandler;
    private ScrollView            svMiddle;
    private RadioGroup            rgTextColors;
    /**
     * Zero means no height has been measured yet; the first layout callback stores the baseline
     * here instead of moving views.
     */
    private int                   rootViewVisibleHeight       = 0;
    private boolean               firstOnCreate               = true;

    /**
     * Instance initializers run after the Dialog constructor, so getContext() already returns the
     * context passed in.
     */
    private int colorBlack  = ResUtil.getColor(getContext(), "color_black");
    private int colorBlue   = ResUtil.getColor(getContext(), "color_blue");
    private int colorGreen  = ResUtil.getColor(getContext(), "color_green");
    private int colorPurple = ResUtil.getColor(getContext(), "color_purple");
    private int colorRed    = ResUtil.getColor(getContext(), "color_red");
    private int colorWhite  = ResUtil.getColor(getContext(), "pic_lib_white");
    private int colorYellow = ResUtil.getColor(getContext(), "color_yellow");

    public TextEditDialog(Context context, int themeResId) {
        super(context, themeResId);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        View alertView = View
            .inflate(getContext(), ResUtil.getLayoutId(getContext(), "uie_dialog_text_edit"), null);

        setContentView(alertView);
        et = findViewById(ResUtil.getIdId(getContext(), "et_us_pic_text_input"));
        // White matches the default that initViews stores in textColor, so the field and the view
        // agree before any radio change.
        et.setTextColor(colorWhite);
        imm = (InputMethodManager)getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        // 初始化组件
        initViews();
    }

    /**
     * 初始化组件
     */
    private void initViews() {
        // textColor changes on every radio selection, not only on done, so getColor reports the
        // last selection even after cancel.
        textColor = colorWhite;

        svMiddle = findViewById(ResUtil.getIdId(getContext(), "sv_us_pic_text_input"));
        // 文本颜色
        rgTextColors = findViewById(ResUtil.getIdId(getContext(), "rg_us_pic_text_input_text_colors"));
        rgTextColors.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            // Radio ids are resolved once, when the listener is created, rather than on each check
            // change.
            final int white  = ResUtil.getIdId(getContext(), "rb_us_pic_text_input_white");
            final int yellow = ResUtil.getIdId(getContext(), "rb_us_pic_text_input_yellow");
            final int green  = ResUtil.getIdId(getContext(), "rb_us_pic_text_input_green");
            final int blue   = ResUtil.getIdId(getContext(), "rb_us_pic_text_input_blue");
            final int red    = ResUtil.getIdId(getContext(), "rb_us_pic_text_input_red");
            final int purple = ResUtil.getIdId(getContext(), "rb_us_pic_text_input_purple");
            final int black  = ResUtil.getIdId(getContext(), "rb_us_pic_text_input_black");

            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // An id matching none of the seven branches leaves both the view color and
                // textColor unchanged.
                if (checkedId == white) {  // 白
                    et.setTextColor(colorWhite);
                    textColor = colorWhite;
                } else if (checkedId == yellow) {  // 黄
                    et.setTextColor(colorYellow);
                    textColor = colorYellow;
                } else if (checkedId == green) {  // 绿
                    et.setTextColor(colorGreen);
                    textColor = colorGreen;
                } else if (checkedId == blue) {  // 蓝
                    et.setTextColor(colorBlue);
                    textColor = colorBlue;
                } else if (checkedId == red) {  // 红
                    et.setTextColor(colorRed);
                    textColor = colorRed;
                } else if (checkedId == purple) {  // 紫
                    et.setTextColor(colorPurple);
                    textColor = colorPurple;
                } else if (checkedId == black) {  // 黑
                    et.setTextColor(colorBlack);
                    textColor = colorBlack;
                }
            }
        });

        // 点击对话框背景时,记录当前文本,隐藏软键盘并关闭对话框
        RelativeLayout rlRoot = findViewById(ResUtil.getIdId(getContext(), "rl_us_pic_lib_text_input_dialog"));
        // Saves the current input before closing, so a background tap keeps the edit just as the
        // done button does.
        rlRoot.setOnClickListener(view -> {
            setText();
            dismissKeyboard(view);
            onBackPressed();
        });
        // 取消按钮
        TextView tvCancel = findViewById(ResUtil.getIdId(getContext(), "tv_us_pic_text_input_cancel"));
        // Closes without calling setText, so text keeps its value from iniTextEdit or from an
        // earlier save.
        tvCancel.setOnClickListener(view -> onBackPressed());
        // 完成按钮
        Button btDone = findViewById(ResUtil.getIdId(getContext(), "bt_us_pic_text_input_done"));
        btDone.setOnClickListener(view -> {
            setText();
            onBackPressed();
        });

        // Created in initViews because onWindowFocusChanged posts to it, which relies on onCreate
        // having run before focus arrives.
        delayHandler = new Handler(Looper.getMainLooper());
    }

    /**
     * 当窗口获得焦点时,拉起键盘
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            adjustForKeyboard();
            // Runs the keyboard request on the main looper 50 ms after focus is gained, using the
            // EditText set in onCreate.
            delayHandler.postDelayed(() -> showSoftInputFromWindow(et), 50);
        }
    }

    /**
     * 调整编辑框和颜色选取框位置;保证键盘拉起时编辑框和文本颜色选取框不被遮住
     */
    private void adjustForKeyboard() {
        // The null check installs the layout listener only once, although focus may be gained many
        // times.
        if (rootView == null && getWindow() != null) {
            rootView = getWindow().getDecorView();
            ViewTreeObserver.OnGlobalLayoutListener globalLayoutListener = () -> {
                //获取当前界面可视部分
                Rect r = new Rect();
                rootView.getWindowVisibleDisplayFrame(r);
                //获取可视部分的高度
                int screenHeight = r.height();
                if (rootViewVisibleHeight == 0) {
                    rootViewVisibleHeight = screenHeight;
                    return;
                }
                //比较高度
                float yDown;
                // A drop of more than 200 px is treated as the keyboard opening. With a baseline
                // of 1920 and a new height of 1100, yDown is 820: the color group moves up 820 and
                // the scroll view up 410.
                if (rootViewVisibleHeight - screenHeight > 200) {
                    yDown                  = rootViewVisibleHeight - screenHeight;
                    rgTextColors.setY(rgTextColors.getY() - yDown);
                    // The int cast and shift by one halve the distance with truncation, so the
                    // scroll view moves half as far as the color group.
                    svMiddle.setY(svMiddle.getY() - ((int)yDown >> 1));
                    rootViewVisibleHeight = screenHeight;
                    return;
                }
                // A rise of more than 200 px reverses the earlier shift with the same full and
                // half amounts, moving the views back down.
                if (screenHeight - rootViewVisibleHeight > 200) {
                    yDown = (float)screenHeight - rootViewVisibleHeight;
                    rgTextColors.setY(rgTextColors.getY() + yDown);
                    svMiddle.setY(svMiddle.getY() + ((int)yDown >> 1));
                }
                // The baseline is updated even for changes of 200 px or less, so small changes are
                // absorbed without moving any view.
                rootViewVisibleHeight = screenHeight;
            };
            rootView.getViewTreeObserver().removeOnGlobalLayoutListener(globalLayoutListener);
            rootView.getViewTreeObserver().addOnGlobalLayoutListener(globalLayoutListener);
        }
    }

    /**
     * 设置文本
     */
    private void setText() {
        text = et.getText().toString();
    }

    /**
     * 得到编辑框文本
     */
    public String getText() {
        // Returns null until setText or iniTextEdit has stored a value.
        return text;
    }

    /**
     * 得到编辑框文本颜色
     */
    public int getColor() {
        return textColor;
    }

    /**
     * 隐藏键盘
     */
    public void dismissKeyboard(View view) {
        if (imm != null) {
            // Hides the keyboard for the window that owns the given view; it does nothing when the
            // input service was unavailable.
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * 显示键盘
     */
    public void showSoftInputFromWindow(EditText et) {
        if (imm != null) {
            // Focus is requested first because showSoftInput acts on the view that currently has
            // input focus.
            et.requestFocus();
            imm.showSoftInput(et, 0);
        }
    }

    /**
     * 设置编辑框文本与颜色
     *
     * @param text      文本
     * @param textColor 文本颜色
     */
    public void iniTextEdit(String text, int textColor) {
        // Storing the fields first means getText and getColor return these values if the user
        // cancels without editing.
        this.text      = text;
        this.textColor = textColor;
        et.setTextColor(textColor);
        et.setText(text);
        // Places the cursor after the last character; text must be non-null, because its length is
        // read here.
        et.setSelection(text.length());  // 使光标移至文本末尾
    }
}
