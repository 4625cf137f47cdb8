/*
 * Compound input row that inflates its own layout (text field, input icon, pass icon and error
 * text) into itself. It then applies the hint, icon and password input type that were read from
 * XML. The attribute fields are consumed by initView, so they must hold their values before
 * inflation. This view registers itself as the field's text-change listener, and all of its IView
 * lifecycle hooks are empty.
 */
package com.lanrato.riversdk.global.login.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanrato.riversdk.common.utils.ResourceUtils;
import com.lanrato.riversdk.common.utils.StringUtils;
import com.lanrato.riversdk.core.view.IView;

/**
 * Input row configured by XML attributes. The XML constructor only reads them; they are applied after
 * the children are inflated, in onFinishInflate.
 */
public class VerifyEditText extends IView {

    public static final String TAG = "VerifyEditText";

    public static final String INPUTTYPE_ACCOUNT = "account";
    public static final String INPUTTYPE_PASSWORD = "password";

    private EditText etInputText;
    private ImageView ivPass;
    private ImageView ivInputIcon;

    private TextView tvError;

    /**
     * A value of -1 here, or null for inputType, means "not set", and the matching setter skips
     * it.
     */
    private int hintTextResId = -1;
    private String inputType = null;
    private int iconResId = -1;

    /**
     * No attributes are read here, so hint, icon and input type keep their -1 and null defaults.
     * No inflation finishes for a view made in code, so the children are inflated here.
     */
    public VerifyEditText(Activity context) {
        super(context);
        initView();
    }

    /**
     * Missing attributes fall back to -1 for the two resource ids and to null for the type string.
     */
    public VerifyEditText(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        TypedArray typedArray = getContext().obtainStyledAttributes(attrs, ResourceUtils.getStyleableArray(getContext(), "Global37VerifyEditText"));

        hintTextResId = typedArray.getResourceId(ResourceUtils.getStyleableId(getContext(), "Global37VerifyEditText_hintText"), -1);
        inputType = typedArray.getString(ResourceUtils.getStyleableId(getContext(), "Global37VerifyEditText_inputType"));
        iconResId = typedArray.getResourceId(ResourceUtils.getStyleableId(getContext(), "Global37VerifyEditText_icon"), -1);

        typedArray.recycle();
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        initView();
    }

    private void initView(){
        // Inflates with this view as the root, so the layout's children are attached to it
        // directly.
        inflate(getContext(), ResourceUtils.getLayoutId(getContext(), "g1_sdk_login_verify_edittext_layout"), this);
        etInputText = findViewById(ResourceUtils.getResourceId(getContext(), "et_input_text"));
        ivPass = findViewById(ResourceUtils.getResourceId(getContext(), "iv_pass_icon"));
        ivInputIcon = findViewById(ResourceUtils.getResourceId(getContext(), "iv_input_icon"));
        tvError = findViewById(ResourceUtils.getResourceId(getContext(), "tv_error"));

        etInputText.addTextChangedListener(this);

        setTag(TAG);

        setInputType();
        setHintText();
        setIcon();
    }

    /**
     * Trims surrounding whitespace, so "  abc " returns "abc" and all-space input returns an empty
     * string.
     */
    public String getText(){
        return etInputText.getText().toString().trim();
    }

    /**
     * Sets the text as given, without trimming, and the text-change listener registered in
     * initView fires as for typed input.
     */
    public void setText(String text){
        etInputText.setText(text);
    }

    /**
     * Only "password" changes anything. "account", any other value, or null leaves the field's
     * layout-defined input type.
     */
    private void setInputType(){
        if (StringUtils.isNotEmpty(inputType)){
            if (INPUTTYPE_PASSWORD.equals(inputType)){
                setEditTextPwdInputType(etInputText);
            }
        }
    }

    private void setIcon(){
        if (iconResId != -1){
            ivInputIcon.setImageResource(iconResId);
        }
    }

    private void setHintText(){
        if (hintTextResId != -1){
            etInputText.setHint(hintTextResId);
        }
    }

    /**
     * Lifecycle hooks required by IView. This row keeps no lifecycle state, so every one of them
     * is empty.
     */
    @Override
    public void onCreate(Activity activity) {
    }

    @Override
    public void onStart(Activity activity) {

    }

    @Override
    public void onResume(Activity activity) {

    }

    @Override
    public void onPause(Activity activity) {

    }

    @Override
    public void onStop(Activity activity) {

    }

    @Override
    public void onDestroy(Activity activity) {

    }

    @Override
    public void onRestart(Activity activity) {

    }

    @Override
    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {

    }


}
