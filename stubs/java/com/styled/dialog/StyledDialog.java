package com.styled.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;

/** Stand-in for the StyledDialog library: it is not served here, so it is a plain AlertDialog with a title, a message and up to two buttons. */
public class StyledDialog extends AlertDialog {

    /** Told of a button tap; receives the dialog, which the tap also dismisses. */
    public interface OnButtonClickListener {
        void onClick(Dialog dialog);
    }

    private StyledDialog(Context context) {
        super(context);
    }

    /**
     * Builds a StyledDialog. The confirm button is android.R.id.button1 and the cancel button
     * android.R.id.button2; each is shown only when its text is set.
     */
    public static class Builder {

        private final Context context;
        private String title;
        private String message;
        private String confirmText;
        private String cancelText;
        private OnButtonClickListener confirmListener;
        private OnButtonClickListener cancelListener;

        /** The type picks the library's icon style; this stand-in shows no icon and ignores it. */
        public Builder(Context context, int type) {
            this.context = context;
        }

        public Builder setTitle(String title) {
            this.title = title;
            return this;
        }

        public Builder setMessage(String message) {
            this.message = message;
            return this;
        }

        public Builder setConfirmText(String confirmText) {
            this.confirmText = confirmText;
            return this;
        }

        public Builder setCancelText(String cancelText) {
            this.cancelText = cancelText;
            return this;
        }

        public Builder setConfirmListener(OnButtonClickListener confirmListener) {
            this.confirmListener = confirmListener;
            return this;
        }

        public Builder setCancelListener(OnButtonClickListener cancelListener) {
            this.cancelListener = cancelListener;
            return this;
        }

        public StyledDialog build() {
            StyledDialog dialog = new StyledDialog(context);
            dialog.setTitle(title);
            dialog.setMessage(message);
            if (confirmText != null) {
                OnButtonClickListener listener = confirmListener;
                dialog.setButton(BUTTON_POSITIVE, confirmText, (d, which) -> {
                    if (listener != null) {
                        listener.onClick(dialog);
                    }
                });
            }
            if (cancelText != null) {
                OnButtonClickListener listener = cancelListener;
                dialog.setButton(BUTTON_NEGATIVE, cancelText, (d, which) -> {
                    if (listener != null) {
                        listener.onClick(dialog);
                    }
                });
            }
            return dialog;
        }
    }
}
