package com.netease.ntunisdk.piclib.view;

import android.app.AlertDialog;
import android.content.Context;

/**
 * Asks whether to take an image or a video; with forCamera the choices read as capture actions.
 */
public class ChooseDialog {
    private final AlertDialog dialog;

    public ChooseDialog(Context context, boolean forCamera, ChooseClickListener listener) {
        String[] items = forCamera ? new String[]{"拍照", "录像"} : new String[]{"图片", "视频"};
        dialog = new AlertDialog.Builder(context)
                .setItems(items, (d, which) -> listener.onClick(which == 0
                        ? ChooseClickListener.ClickType.IMAGE : ChooseClickListener.ClickType.VIDEO))
                .create();
    }

    public void show() {
        dialog.show();
    }

    public interface ChooseClickListener {
        enum ClickType {
            IMAGE,
            VIDEO
        }

        void onClick(ClickType type);
    }
}
