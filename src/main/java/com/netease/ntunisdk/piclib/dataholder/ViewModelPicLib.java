/*
 * Shares state among the picker screens in a ViewModel: request options, loaded buckets, screen
 * metrics, the edit target and LiveData fields used to pass updates and navigation signals.
 * selectedHolder has no initializer here, so it stays null until something assigns it, and the
 * screen metrics stay 0 until set.
 */
package com.netease.ntunisdk.piclib.dataholder;

import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import java.util.ArrayList;
import java.util.List;

public class ViewModelPicLib extends ViewModel {
    public SelectedHolder selectedHolder;
    public List<MediaBucketEntity> localMediaDataList = new ArrayList<>();
    public MutableLiveData<Boolean> isOriImage = new MutableLiveData<>();
    public int screenWidthPixels;
    public int screenHeightPixels;
    public float density;
    public MutableLiveData<String> newFragment = new MutableLiveData<>();
    public MediaRequestOptions mediaRequestOptions = new MediaRequestOptions();
    public MutableLiveData<MediaInfoEntity> notifyShowingDataUpdate = new MutableLiveData<>();
    public MutableLiveData<Boolean> showBucket = new MutableLiveData<>();
    public MutableLiveData<Boolean> sendSelected = new MutableLiveData<>();
    public PreviewData previewMediaData = new PreviewData();
    public MutableLiveData<Boolean> canBack = new MutableLiveData<>();
    public MediaInfoEntity targetEditEntity;
}
