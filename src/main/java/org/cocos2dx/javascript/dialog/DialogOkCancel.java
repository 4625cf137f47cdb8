/*
 * Builds a two-button confirmation dialog from a custom layout and style. Callers set the title,
 * content text or a custom content view, and button labels and listeners on the nested Builder,
 * then call create. create inflates the layout, fills or hides each part, and returns the dialog
 * without showing it.
 */
package org.cocos2dx.javascript.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.global.dzgjp.R;

public class DialogOkCancel extends Dialog {

	public DialogOkCancel(Context context) {
		super(context);
	}

	public DialogOkCancel(Context context, int theme) {
		super(context, theme);
	}

	/**
	 * Collects settings in fields; nothing is inflated until create, so setters may be called in
	 * any order and later calls overwrite earlier ones.
	 */
	public static class Builder {
		private Context context;
		private String title;
		private String content;
		private View contentView;
		private String positiveButtonText;
		private String negativeButtonText;
		private OnClickListener positiveButtonClickListener;
		private OnClickListener negativeButtonClickListener;
		/**
		 * Defaults to true; setCancelAble returns void, so it cannot be chained with the other
		 * setters.
		 */
		private boolean cancelAble = true;

		public Builder(Context context) {
			this.context = context;
		}

		public void setCancelAble(boolean bool) {
			this.cancelAble = bool;
		}

		/**
		 * 设置Dialog提示信息标题
		 */
		public Builder setTitle(String title) {
			this.title = title;
			return this;
		}

		public Builder setTitle(int title) {
			// Resource variants resolve the text through the builder's context and cast it to
			// String.
			this.title = (String) context.getText(title);
			return this;
		}

		/**
		 * 设置Dialog的内容
		 */
		public Builder setContent(String v) {
			this.content = v;
			return this;
		}

		public Builder setContent(int v) {
			this.content = (String) context.getText(v);
			return this;
		}

		/**
		 * Used by create only when no text content was set, since text takes precedence; the view
		 * then replaces whatever the content container held and fills it at MATCH_PARENT.
		 */
		public Builder setContentView(View v) {
			this.contentView = v;
			return this;
		}

		/**
		 * 设置确定按钮文字和监听
		 */
		public Builder setPositiveButton(int positiveButtonTextId, OnClickListener listener) {
			this.positiveButtonText = (String) context.getText(positiveButtonTextId);
			this.positiveButtonClickListener = listener;
			return this;
		}

		public Builder setNegativeButton(int negativeButtonTextId, OnClickListener listener) {
			this.negativeButtonText = (String) context.getText(negativeButtonTextId);
			this.negativeButtonClickListener = listener;
			return this;
		}

		public Builder setPositiveButton(String posiText, OnClickListener listener) {
			this.positiveButtonText = posiText;
			this.positiveButtonClickListener = listener;
			return this;
		}

		public Builder setNegativeButton(String negText, OnClickListener listener) {
			this.negativeButtonText = negText;
			this.negativeButtonClickListener = listener;
			return this;
		}

		public DialogOkCancel create() {
			LayoutInflater inflater = (LayoutInflater)
					context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// 实例化自定义风格的Dialog
			final DialogOkCancel dialog = new DialogOkCancel(context, R.style.dialog_ok_cancel);
			// Inflated with no parent, then attached through addContentView at full width and
			// wrapped height.
			View layout = inflater.inflate(R.layout.dialog_ok_cancel, null);
			dialog.addContentView(layout, new ViewGroup.LayoutParams
					(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

			// 设置标题
			((TextView) layout.findViewById(R.id.tv_title)).setText(title);


			// 设置确定按钮
			if (positiveButtonText != null) {
				Button button = layout.findViewById(R.id.btn_ok);
				button.setText(positiveButtonText);
				if (positiveButtonClickListener != null) {
					// The click is forwarded with the dialog and BUTTON_POSITIVE, as a standard
					// DialogInterface listener expects; nothing here dismisses the dialog, so the
					// listener must do so if needed.
					button.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							positiveButtonClickListener.onClick(dialog, DialogInterface.BUTTON_POSITIVE);
						}
					});
				}
			} else {
				layout.findViewById(R.id.btn_ok).setVisibility(View.GONE);
			}
			// 设置取消按钮
			if (negativeButtonText != null) {
				Button button = layout.findViewById(R.id.btn_cancel);
				button.setText(negativeButtonText);
				if (negativeButtonClickListener != null) {
					button.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							negativeButtonClickListener.onClick(dialog, DialogInterface.BUTTON_NEGATIVE);
						}
					});
				}
			} else {
				layout.findViewById(R.id.btn_cancel).setVisibility(View.GONE);
			}
			// 设置内容
			if (content != null) {
				((TextView) layout.findViewById(R.id.tv_content)).setText(content);
			} else if (contentView != null) {
				// 如果设置中间View
				((LinearLayout) layout.findViewById(R.id.layout_content)).removeAllViews();
				((LinearLayout) layout.findViewById(R.id.layout_content)).addView(contentView,
						new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
								ViewGroup.LayoutParams.MATCH_PARENT));
			}
			dialog.setContentView(layout);
			dialog.setCancelable(cancelAble);
			return dialog;
		}

	}
}
