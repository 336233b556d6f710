/*
 * Keeps the ordered list of picked media and tells adapters which rows to redraw. Order in
 * selectedList fixes each entity's selection number, while map ties every selected entity to the
 * adapters, tags and positions where it is shown, holding adapters only weakly. addEntity and
 * removeEntity change the list, then call refreshIndex to clear deselected items and renumber the
 * rest, then postValue publishes selectedList to LiveData observers. removedList is a queue of
 * items to clear on the next refreshIndex.
 */
package com.netease.ntunisdk.piclib.dataholder;

import android.util.Log;

import androidx.collection.ArrayMap;
import androidx.lifecycle.LiveData;

import com.netease.ntunisdk.piclib.adapter.SelNumBaseAdapter;

import java.lang.ref.WeakReference;
import java.util.Iterator;
import java.util.LinkedList;

public class SelectedHolder extends LiveData<LinkedList<MediaInfoEntity>> {

    private static final String TAG = "SelectedHolder";

    /**
     * Entities deselected but not yet reset; refreshIndex zeroes them, notifies their adapters and
     * then empties this list.
     */
    public final LinkedList<MediaInfoEntity> removedList = new LinkedList<>();
    public final LinkedList<MediaInfoEntity> selectedList = new LinkedList<>();
    /**
     * Keys match by identity, since MediaInfoEntity overrides neither equals nor hashCode; each
     * value lists one record per adapter registration for that entity.
     */
    private final ArrayMap<MediaInfoEntity, LinkedList<SelectedHolderEntityInfo>> map = new ArrayMap<>();
    private final int maxSize;

    public SelectedHolder(int maxSize) {
        this.maxSize = maxSize;
    }

    /**
     * Example: A, B, C hold 1, 2, 3 and B is removed; B gets 0 and its adapters receive REMOVE, A
     * keeps 1 with no notification, C becomes 2 and only its adapters are notified.
     */
    public void refreshIndex() {
        Log.d(TAG, "refreshIndex");
        if (removedList.size() > 0) {
            for (MediaInfoEntity mediaInfoEntity : removedList) {
                mediaInfoEntity.selectedIndex = 0;
                LinkedList<SelectedHolderEntityInfo> selectedHolderInfos = map.remove(mediaInfoEntity);
                if (selectedHolderInfos != null) {
                    for (SelectedHolderEntityInfo selectedHolderEntityInfo : selectedHolderInfos) {
                        selectedHolderEntityInfo.state = SelectedEntityState.REMOVE;
                        if (selectedHolderEntityInfo.adapterRef.get() != null) {
                            selectedHolderEntityInfo.adapterRef.get().notifyAdapter(selectedHolderEntityInfo);
                        }
                    }
                }
            }
            removedList.clear();
        }
        int index = 0;
        Iterator<MediaInfoEntity> iterator = selectedList.iterator();
        while (iterator.hasNext()) {
            MediaInfoEntity entity = iterator.next();
            LinkedList<SelectedHolderEntityInfo> selectedHolderInfos = map.get(entity);
            if (selectedHolderInfos != null) {
                index++;
                // Only entities whose number actually changes trigger adapter notifications.
                if (index != entity.selectedIndex) {
                    entity.selectedIndex = index;
                    Iterator<SelectedHolderEntityInfo> infoIterator = selectedHolderInfos.iterator();
                    while (infoIterator.hasNext()) {
                        SelectedHolderEntityInfo selectedHolderEntityInfo = infoIterator.next();
                        if (selectedHolderEntityInfo.adapterRef.get() != null) {
                            selectedHolderEntityInfo.adapterRef.get().notifyAdapter(selectedHolderEntityInfo);
                        } else {
                            // drop entries whose adapter has been collected
                            infoIterator.remove();
                        }
                    }
                }
            } else {
                // An entity still listed as selected but with no map entry is dropped and its
                // number cleared.
                map.remove(entity);
                entity.selectedIndex = 0;
                iterator.remove();
            }
        }
    }

    /**
     * Records or updates the position at which an adapter shows an entity under a tag, matching
     * existing records by equal tag and the same adapter instance; it neither notifies nor touches
     * selectedList.
     */
    public void updateSelectedIndex(SelNumBaseAdapter<?> adapter, MediaInfoEntity currentEntity, int adapterPosition, String tag) {
        LinkedList<SelectedHolderEntityInfo> selectedHolderInfos = map.get(currentEntity);
        if (selectedHolderInfos != null) {
            boolean needAdd = true;
            for (SelectedHolderEntityInfo selectedHolderEntityInfo : selectedHolderInfos) {
                if (selectedHolderEntityInfo.dataTag.equals(tag) && adapter == selectedHolderEntityInfo.adapterRef.get()) {
                    needAdd = false;
                    selectedHolderEntityInfo.adapterPosition = adapterPosition;
                    selectedHolderEntityInfo.dataTag = tag;
                }
            }
            if (needAdd) {
                selectedHolderInfos.add(new SelectedHolderEntityInfo(currentEntity, adapter, adapterPosition, tag, SelectedEntityState.UPDATE));
            }
        } else {
            selectedHolderInfos = new LinkedList<>();
            selectedHolderInfos.add(new SelectedHolderEntityInfo(currentEntity, adapter, adapterPosition, tag, SelectedEntityState.UPDATE));
            map.put(currentEntity, selectedHolderInfos);
        }
    }

    public void addEntity(MediaInfoEntity entity, SelNumBaseAdapter<?> adapter, int adapterPosition, String tag, SelectedEntityState state) {
        Log.d(TAG, "addEntity");
        // With maxSize above 1, picks beyond the limit are silently ignored, e.g. a tenth pick
        // when maxSize is 9; with maxSize 1 and one item held, the old item is queued for removal
        // so the new one replaces it.
        if (selectedList.size() + 1 > maxSize && maxSize > 1) {
            return;
        } else if (maxSize == 1 && selectedList.size() == 1) {
            removedList.addAll(selectedList);
            selectedList.clear();
        }
        addAdapter(entity, adapter, adapterPosition, tag, state, true);
        refreshIndex();
        postValue(selectedList);
    }

    /**
     * Entities with no map entry were never registered and are ignored.
     */
    public void removeEntity(MediaInfoEntity entity) {
        LinkedList<SelectedHolderEntityInfo> selectedHolderInfos = map.get(entity);
        if (selectedHolderInfos == null) {
            return;
        }
        selectedList.remove(entity);
        removedList.add(entity);
        refreshIndex();
        postValue(selectedList);
    }

    /**
     * Passing false for needAddSelectedList only registers another adapter view of the entity; a
     * new record is appended every call, even for an adapter already listed.
     */
    public void addAdapter(MediaInfoEntity entity, SelNumBaseAdapter<?> adapter, int adapterPosition, String tag, SelectedEntityState state, boolean needAddSelectedList) {
        Log.d(TAG, "addAdapter");
        if (needAddSelectedList && !selectedList.contains(entity)) {
            selectedList.add(entity);
        }

        LinkedList<SelectedHolderEntityInfo> selectedHolderInfos = map.get(entity);
        if (selectedHolderInfos == null) {
            selectedHolderInfos = new LinkedList<>();
            map.put(entity, selectedHolderInfos);
        }
        selectedHolderInfos.add(new SelectedHolderEntityInfo(entity, adapter, adapterPosition, tag, state));
    }

    public static class SelectedHolderEntityInfo {
        public MediaInfoEntity entity;
        /**
         * Weak so the holder does not keep adapters alive; refreshIndex skips collected ones and
         * prunes them while renumbering.
         */
        public WeakReference<SelNumBaseAdapter<?>> adapterRef;
        public int adapterPosition;
        public String dataTag;
        public SelectedEntityState state;

        public SelectedHolderEntityInfo(MediaInfoEntity entity, SelNumBaseAdapter<?> adapterRef, int adapterPosition, String dataTag, SelectedEntityState state) {
            this.entity = entity;
            this.adapterRef = new WeakReference<>(adapterRef);
            this.adapterPosition = adapterPosition;
            this.dataTag = dataTag;
            this.state = state;
        }
    }

    /**
     * UPDATE and REMOVE make ShowLocalRecAdapter redraw one row, and ADD makes it insert a row.
     */
    public enum SelectedEntityState {
        UPDATE,
        ADD,
        REMOVE
    }
}
