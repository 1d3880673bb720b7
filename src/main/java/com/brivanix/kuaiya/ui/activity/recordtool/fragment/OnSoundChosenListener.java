package com.brivanix.kuaiya.ui.activity.recordtool.fragment;

import com.brivanix.kuaiya.ui.activity.recordtool.data.SoundModel;

/**
 * Implemented by the edit activity to rerun its transform with the chosen preset.
 */
public interface OnSoundChosenListener {
    void onSoundChosen(SoundModel sound);
}
