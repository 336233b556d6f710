package com.netease.ntunisdk.piclib.dataholder;

import java.util.ArrayList;
import java.util.List;

/**
 * The pages of the preview and the one it opens at.
 */
public class PreviewData {
    public List<MediaInfoEntity> list = new ArrayList<>();
    public int position;
}
