/*
 * Hosts an image editor for the entity that the activity-scoped view model marks for editing. It
 * loads the picture with Glide into a MatrixImageView and wires toolbar buttons that switch the
 * view between normal, graffiti and mosaic states, pick a pen colour, add or re-edit text, crop
 * and undo. The edited bitmap is saved on a background task. Every listener and the save task act
 * on the single mView and its PicUnit, and none of them are attached if init finds no target
 * entity. The shared view model carries the target entity, the back-navigation flag and the
 * navigation and data-update values posted here.
 */
package com.netease.ntunisdk.piclib.fragment;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.netease.ntunisdk.piclib.Constant;
import com.netease.ntunisdk.piclib.dataholder.MediaInfoEntity;
import com.netease.ntunisdk.piclib.dataholder.ViewModelPicLib;
import com.netease.ntunisdk.piclib.thread.Task;
import com.netease.ntunisdk.piclib.thread.TaskExecutor;
import com.netease.ntunisdk.piclib.unit.PicUnit;
import com.netease.ntunisdk.piclib.unit.TextUnit;
import com.netease.ntunisdk.piclib.utils.OtherUtils;
import com.netease.ntunisdk.piclib.utils.ResUtil;
import com.netease.ntunisdk.piclib.view.MatrixImageView;
import com.netease.ntunisdk.piclib.view.TextEditDialog;

import java.io.File;
import java.io.OutputStream;

public class EditMediaFragment extends Fragment {

    private static final String TAG = "EditMediaFragment";
    /**
     * Minimum gap in milliseconds between two accepted text-button clicks; clicks at 0 and 800 ms
     * keep only the first, since 800 - 0 < 1000.
     */
    private static final long CD_EDIT_TEXT = 1000;

    public static EditMediaFragment newInstance() {
        return new EditMediaFragment();
    }

    private final String theLayout = "fragment_us_edit_media";
    private ViewModelPicLib viewModelPicLib;
    private PicUnit picUnit;
    private Uri targetUri;
    private MatrixImageView mView;

    LinearLayout llEditControl;
    TextView tvCancel;
    ImageView ivGraffiti;
    ImageView ivMosaic;
    ImageView ivEditText;
    ImageView ivCrop;
    Button btEditComplete;

    LinearLayout llFunc;

    RelativeLayout rlCorRev;
    HorizontalScrollView hsDrawColors;
    ImageView ivRevoke;
    RadioGroup rgDrawTools;

    View vEditSaving;
    ProgressBar pbEditSaving;

    /**
     * Editing states kept in mView; the graffiti and mosaic buttons each toggle between their own
     * state and NOTHING, so at most one of the two is active.
     */
    private final int NOTHING = 0;          // 正常状态
    private final int DRAW = 1;              // 画笔涂鸦状态
    private final int MOSAICS = 2;           //画笔马赛克状态

    private TextEditDialog textDialog;
    /**
     * Text unit being re-edited: set by the view's setEditText callback, and reset to null after
     * every dialog closes so the next dialog creates a new unit.
     */
    private TextUnit tu;
    /**
     * Starts at 0, so the very first text click always passes the cooldown check.
     */
    private long preEditTextTime = 0;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View currentView = inflater.inflate(ResUtil.getLayoutId(getContext(), theLayout), container, false);

        init(currentView);

        return currentView;
    }

    public void init(View currentView) {

        // Scoped to the activity, so the target entity and the values posted here are shared with
        // anything else that obtains ViewModelPicLib from the same activity and factory.
        ViewModelProvider vmProvider = new ViewModelProvider(getActivity(), Constant.VMPFactory);
        viewModelPicLib = vmProvider.get(ViewModelPicLib.class);
        // With no target entity nothing is looked up or bound, and the inflated layout is left
        // without listeners.
        if (viewModelPicLib.targetEditEntity == null) return;

        mView = currentView.findViewById(ResUtil.getIdId(getContext(), "miv_us_pic_lib_edit_image_recreate"));
        tvCancel = currentView.findViewById(ResUtil.getIdId(getContext(), "tv_us_pic_lib_edit_cancel"));
        ivGraffiti = currentView.findViewById(ResUtil.getIdId(getContext(), "iv_us_pic_lib_edit_command_graffiti"));
        ivMosaic = currentView.findViewById(ResUtil.getIdId(getContext(), "iv_us_pic_lib_edit_command_mosaic"));
        ivEditText = currentView.findViewById(ResUtil.getIdId(getContext(), "iv_us_pic_lib_edit_command_edit_text"));
        ivCrop = currentView.findViewById(ResUtil.getIdId(getContext(), "iv_us_pic_lib_edit_command_crop"));
        rlCorRev = currentView.findViewById(ResUtil.getIdId(getContext(), "color_and_revoke"));
        ivRevoke = currentView.findViewById(ResUtil.getIdId(getContext(), "iv_us_pic_lib_edit_revoke"));
        hsDrawColors = currentView.findViewById(ResUtil.getIdId(getContext(), "draw_colors"));
        llFunc = currentView.findViewById(ResUtil.getIdId(getContext(), "ll_us_pic_lib_edit_func"));
        rgDrawTools = currentView.findViewById(ResUtil.getIdId(getContext(), "rg_us_pic_edit_drawing_tools"));

        llEditControl = currentView.findViewById(ResUtil.getIdId(getContext(), "ll_us_pic_lib_edit_control"));
        btEditComplete = currentView.findViewById(ResUtil.getIdId(getContext(), "bt_us_pic_lib_edit_complete"));

        vEditSaving = currentView.findViewById(ResUtil.getIdId(getContext(), "v_pic_lib_edit_saving_cover"));
        pbEditSaving = currentView.findViewById(ResUtil.getIdId(getContext(), "pb_pic_lib_edit_saving_progress"));

        targetUri = viewModelPicLib.targetEditEntity.uri;

        picUnit = new PicUnit();
        picUnit.snapshotHistory();

        mView.setPicUnit(picUnit);

        // Created on the thread running onCreateView, so the delayed matrix setup after loading
        // runs on that thread.
        Handler handlerTemp = new Handler();
        Glide.with(this)
                .load(targetUri)
                .listener(new RequestListener<Drawable>() {
                    @Override
                    public boolean onLoadFailed(GlideException e, Object model,
                                                Target<Drawable> target, boolean isFirstResource) {
                        // Returning false leaves failure handling to Glide; nothing is shown to
                        // the user here.
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target,
                                                   DataSource dataSource, boolean isFirstResource) {

                        // Waits 100 ms after the drawable is ready before applying the matrix;
                        // MATRIX scale type is switched on only when the unit already holds a
                        // matrix. Returning false still lets Glide put the drawable into mView.
                        handlerTemp.postDelayed(() -> {
                            if (picUnit.getmImageMatrix() != null) {
                                mView.setScaleType(ImageView.ScaleType.MATRIX);
                            }
                            mView.doMatrix(targetUri);
                        }, 100);
                        return false;
                    }
                })
                .into(mView);

        // Tapping graffiti again returns to NOTHING; in both branches mosaic's selection is
        // cleared and setTools refreshes the colour bar and undo button for the new state.
        ivGraffiti.setOnClickListener((o) -> {
            if (mView.getState() == DRAW) {
                mView.setState(NOTHING);
                mView.enablePaint(false);
                ivGraffiti.setSelected(false);
            } else {
                mView.setState(DRAW);
                mView.enablePaint(true);
                ivGraffiti.setSelected(true);
            }
            ivMosaic.setSelected(false);
            setTools(mView.getState());
        });

        // Same toggle as graffiti, but for mosaic mode, clearing the graffiti selection instead.
        ivMosaic.setOnClickListener(o -> {
            if (mView.getState() == MOSAICS) {
                mView.setState(NOTHING);
                ivMosaic.setSelected(false);
                mView.enablePaint(false);
            } else {
                mView.setState(MOSAICS);
                ivMosaic.setSelected(true);
                mView.enablePaint(true);
            }
            ivGraffiti.setSelected(false);
            setTools(mView.getState());
        });

        rgDrawTools.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            // Radio ids are resolved once when the listener is built, then compared by value; an
            // id outside this list leaves the pen colour unchanged.
            final int white = ResUtil.getIdId(getContext(), "rb_us_pic_edit_snapshot_white");
            final int yellow = ResUtil.getIdId(getContext(), "rb_us_pic_edit_snapshot_yellow");
            final int green = ResUtil.getIdId(getContext(), "rb_us_pic_edit_snapshot_green");
            final int blue = ResUtil.getIdId(getContext(), "rb_us_pic_edit_snapshot_blue");
            final int red = ResUtil.getIdId(getContext(), "rb_us_pic_edit_snapshot_red");
            final int purple = ResUtil.getIdId(getContext(), "rb_us_pic_edit_snapshot_purple");
            final int black = ResUtil.getIdId(getContext(), "rb_us_pic_edit_snapshot_black");
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                if (checkedId == white) {
                    mView.setColor(ResUtil.getColor(getContext(), "pic_lib_white"));
                } else if (checkedId == yellow) {
                    mView.setColor(ResUtil.getColor(getContext(), "color_yellow"));
                } else if (checkedId == green) {
                    mView.setColor(ResUtil.getColor(getContext(), "color_green"));
                } else if (checkedId == blue) {
                    mView.setColor(ResUtil.getColor(getContext(), "color_blue"));
                } else if (checkedId == red) {
                    mView.setColor(ResUtil.getColor(getContext(), "color_red"));
                } else if (checkedId == purple) {
                    mView.setColor(ResUtil.getColor(getContext(), "color_purple"));
                } else if (checkedId == black) {
                    mView.setColor(ResUtil.getColor(getContext(), "color_black"));
                }
            }
        });

        // Opens the text dialog, prefilled when tu was set by the view beforehand, otherwise
        // empty.
        ivEditText.setOnClickListener(o -> {
            long current = System.currentTimeMillis();
            if (current-preEditTextTime<CD_EDIT_TEXT) {
                Log.e(TAG, "do not click text so frequently");
                return;
            }
            preEditTextTime = current;

            textDialog = new TextEditDialog(getContext(), ResUtil.getStyleId(getContext(), "UieThemeTextDialog"));
            // Hides the edit controls, cancel and undo while the dialog is up; the dismiss
            // listener restores them, showing undo only in DRAW or MOSAICS state.
            textDialog.setOnShowListener(dialog -> {
                llEditControl.setVisibility(View.GONE);
                tvCancel.setVisibility(View.GONE);
                ivRevoke.setVisibility(View.GONE);
            });
            textDialog.show();

            if (tu != null) {
                textDialog.iniTextEdit(tu.getText(), tu.getColor());
            }

            textDialog.setOnDismissListener(dialog -> {

                llEditControl.setVisibility(View.VISIBLE);
                tvCancel.setVisibility(View.VISIBLE);
                if (mView.getState() == DRAW || mView.getState() == MOSAICS) {
                    ivRevoke.setVisibility(View.VISIBLE);
                }

                // A null tu means new text, so a unit is created and added; otherwise the existing
                // unit is changed in place and passed to updateText. Whatever the dialog holds is
                // passed on, with no empty-text check here.
                if (tu == null) {
                    tu = new TextUnit();
                    tu.setText(textDialog.getText());
                    tu.setColor(textDialog.getColor());
                    mView.addText(tu);
                } else {
                    tu.setText(textDialog.getText());
                    tu.setColor(this.textDialog.getColor());
                    mView.updateText(tu);
                }
                Log.i("Emoji", "containsEmoji: "+ OtherUtils.containsEmoji(tu.getText()));

                // Cleared so the next click creates a new text unless the view sets tu again
                // first.
                tu = null;
                mView.postInvalidate();
            });

        });

        // Shows the cover and progress bar, relabels the button and blocks back navigation while
        // the save runs off the main thread; onDone reverts all four.
        btEditComplete.setOnClickListener(o -> {
            btEditComplete.setText("保存中...");
            pbEditSaving.setVisibility(View.VISIBLE);
            viewModelPicLib.canBack.setValue(false);
            vEditSaving.setVisibility(View.VISIBLE);
            TaskExecutor.execute(TaskExecutor.ExecType.LESS_PRIORITY, new SaveEditedBitmapTask());
        });

        mView.setDrawCallback(new MatrixImageView.DrawingCallback() {

                                  // Remembers the last reported flag, so visibility only changes
                                  // on transitions; repeated true calls during one stroke hide
                                  // cancel and the toolbar just once.
                                  public boolean lastDrawing = false;

                                  @Override
                                  public void callback(boolean isDrawing) {
                                      if (lastDrawing == isDrawing) {
                                          return;
                                      }
                                      lastDrawing = isDrawing;
                                      int set = isDrawing ? View.GONE : View.VISIBLE;
                                      tvCancel.setVisibility(set);
                                      llFunc.setVisibility(set);
                                  }

                                  @Override
                                  public void EditTextCallBack() {
                                      // Goes through the text button, so requests from the view
                                      // are also subject to the 1000 ms cooldown.
                                      ivEditText.performClick();
                                  }

                                  @Override
                                  public void setEditText(TextUnit textUnit) {
                                      // When this arrives before EditTextCallBack, the dialog
                                      // prefills from this unit and its dismiss updates it instead
                                      // of adding a new one.
                                      tu = textUnit;
                                  }

                                  @Override
                                  public void setUndoEnable(boolean enable) {
                                      // 0.6 alpha marks undo as unavailable, matching the values
                                      // setTools uses.
                                      ivRevoke.setAlpha(enable ? 1.0f : 0.6f);
                                  }
                              }
        );

        // Any state other than DRAW, NOTHING included, undoes from the mosaic history.
        ivRevoke.setOnClickListener(o -> {
            if (mView.getState() == DRAW) {
                mView.undo();
            } else {
                mView.mosaicUndo();
            }
        });

        // Posts the finish value without saving, so edits made in the view are not written
        // anywhere.
        tvCancel.setOnClickListener(o -> viewModelPicLib.newFragment.setValue("FinishCurrentFragment"));

        // Leaving crop mode commits the frame, so the picture shown and saved is the cropped one.
        ivCrop.setOnClickListener(o -> {
            // The selected flag tracks crop mode: the first tap only enables cropping, the second
            // applies it; the flag is flipped last in both cases.
            if (ivCrop.isSelected()) {
                mView.setRealCrop();
                mView.setCropImage();
                mView.setIsCrop(false);
            } else {
                mView.setIsCrop(true);
            }
            ivCrop.setSelected(!ivCrop.isSelected());
        });

    }

    /**
     * Shows the colour-and-undo bar for DRAW or MOSAICS. Mosaic uses INVISIBLE for the colour
     * strip so it keeps its space. Undo alpha is 0.6 when the draw history is empty, or in mosaic
     * when isMosaicHistory returns true.
     */
    private void setTools(int state) {
        if (state == DRAW) {
            rlCorRev.setVisibility(View.VISIBLE);
            hsDrawColors.setVisibility(View.VISIBLE);
            ivRevoke.setVisibility(View.VISIBLE);
            ivRevoke.setAlpha(mView.isHistoryEmpty() ? 0.6f : 1.0f);
        } else if (state == MOSAICS) {
            rlCorRev.setVisibility(View.VISIBLE);
            hsDrawColors.setVisibility(View.INVISIBLE);
            ivRevoke.setVisibility(View.VISIBLE);
            ivRevoke.setAlpha(mView.isMosaicHistory() ? 0.6f : 1.0f);
        } else {
            rlCorRev.setVisibility(View.GONE);
        }
    }

    /**
     * Renders the edited bitmap and writes it as quality-100 JPEG to a new media URI named after
     * the source entity. It returns an entity read back from that URI when compress succeeded,
     * null when it did not, and an empty entity when there was no bitmap.
     */
    class SaveEditedBitmapTask extends Task<MediaInfoEntity> implements  Comparable<SaveEditedBitmapTask>{
        @Override
        public MediaInfoEntity doInBackground() throws Throwable {
            Bitmap bitmap = mView.getEditPic();
            boolean bSuccess = false;
            // Without an edited bitmap the unit's save path and URI are cleared and an empty
            // entity is returned instead of null.
            if (bitmap == null) {
                picUnit.setSaveImagePath(null);
                picUnit.setSaveImageUri(null);
                return new MediaInfoEntity();
            }
            Uri uri = null;
            // Splits the source path at '.' and passes element 1 to createMediaUri as the suffix
            // argument.
            String[] preSufFix = OtherUtils.getPreSufFix(viewModelPicLib.targetEditEntity.absolutePath, ".");
            uri = OtherUtils.createMediaUri(getContext(), viewModelPicLib.targetEditEntity.name, viewModelPicLib.targetEditEntity.mediaType, true, preSufFix[1]);
            if (uri != null) {
                OutputStream out = getContext().getContentResolver().openOutputStream(uri);
                bSuccess = bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
                out.close();
            }
            OtherUtils.cancelPending(getContext(), uri);
            // Recycled once written, so the bitmap must not be touched after this line.
            bitmap.recycle();
            MediaInfoEntity mediaInfoEntity = OtherUtils.createEntityFromUri(getContext(), uri);
            if (mediaInfoEntity != null) {
                // Asks the media scanner to index the new file by the absolute path read back from
                // its URI.
                getContext().sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(new File(mediaInfoEntity.absolutePath))));
            }
            // When compress reported failure, null is returned even though a file was created, and
            // onSuccess shows the failure toast.
            if (bSuccess) {
                return mediaInfoEntity;
            }
            return null;
        }

        @Override
        protected void onDone() {
            super.onDone();
            // Undoes what the complete-button click changed: its label, back navigation, the
            // progress bar and the saving cover.
            btEditComplete.setText("完成");
            viewModelPicLib.canBack.setValue(true);
            pbEditSaving.setVisibility(View.GONE);
            vEditSaving.setVisibility(View.GONE);
        }

        @Override
        public void onSuccess(MediaInfoEntity result) {
            // On a usable result, posts the finish value and hands the new entity to
            // notifyShowingDataUpdate; a null result or null uri only shows the toast.
            if (result != null && result.uri != null) {
                viewModelPicLib.selectedHolder.selectedList.contains(viewModelPicLib.targetEditEntity);
                viewModelPicLib.newFragment.setValue("FinishCurrentFragment");
                viewModelPicLib.notifyShowingDataUpdate.setValue(result);

            } else {
                Toast.makeText(getContext(), ResUtil.getString(getContext(), "picedit_save_failed"), Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        public void onFailure(Throwable error) {
            // Same toast as a rejected result in onSuccess.
            Toast.makeText(getContext(), ResUtil.getString(getContext(), "picedit_save_failed"), Toast.LENGTH_SHORT).show();
        }

        @Override
        public void onCancel() {
//            do nothing
        }

        /**
         * Never assigned here, so every task of this type keeps 0 and compares equal.
         */
        long priority;

        /**
         * Higher priority sorts first: this=5 against o=2 gives -1, so the task with 5 comes
         * before the one with 2.
         */
        @Override
        public int compareTo(SaveEditedBitmapTask o) {
            return (o.priority < this.priority) ? -1 : ((o.priority == this.priority)?0 : 1);
        }
    }
}
