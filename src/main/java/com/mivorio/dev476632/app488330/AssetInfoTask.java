package com.mivorio.dev476632.app488330;

import android.content.res.AssetFileDescriptor;

import java.io.IOException;

/**
 * An asset's details: a sound the app ships has no server statistics, so its own texts show. The
 * opened asset is closed here.
 */
public class AssetInfoTask extends InfoTask<AssetFileDescriptor> {
    public AssetInfoTask(MetadataFactory.MetadataListener listener) {
        super(listener);
    }

    @Override
    protected TrackStats doInBackground(AssetFileDescriptor... assets) {
        for (AssetFileDescriptor asset : assets) {
            try {
                asset.close();
            } catch (IOException ignored) {
            }
        }
        return TrackStats.empty();
    }
}
