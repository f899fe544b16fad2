/*
 * Loads the pack list in two stages. An EffectTreeRequest yields the pack ids, then one
 * TidsRequest per pack stores its details at that pack's index in items. A final runnable, queued
 * on the same serial executor, builds the presets and hands them to the activity. The stored
 * response and items are shared between onSuccess, that runnable and onError. postStatus updates
 * the activity's message area and dismisses the waiting dialog on the UI thread.
 */
package com.en.creative.video.editing.page.colorpreset;

import com.en.creative.video.editing.App;
import com.en.creative.video.editing.R;
import com.google.gson.JsonParseException;

import app.network.response.ApiResponse;
import app.network.model.EffectTree;
import app.network.model.EffectTreeResponse;
import app.network.model.Template;
import app.network.model.TemplatesResponse;
import app.network.model.TidsRequest;
import d.c.a.y.presets.model.Preset;
import d.c.a.y.presets.model.PresetMeta;
import app.core.NetworkUtils;
import app.dialog.WaitingDialog;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

public class PackListCallback implements ApiResponse.Callback<EffectTreeResponse> {
    private final WaitingDialog dialog;
    private final ColorPresetDownloadActivity activity;

    public TemplatesResponse[] items;

    public EffectTreeResponse response;

    public PackListCallback(ColorPresetDownloadActivity activity, WaitingDialog dialog) {
        this.activity = activity;
        this.dialog = dialog;
    }

    @Override
    public void onError(Exception e) {
        // The checks run in order: a missing tree or a parse error gives media_not_found, then no
        // network or an IOException gives a connection failure, and anything else gives a general
        // error. For example, an IOException while the network is up still gives the connection
        // message. treeMissing can be true only after onSuccess has stored a response.
        EffectTreeResponse response = this.response;
        boolean treeMissing = response != null && response.getEffectTree() == null;
        if (treeMissing || e instanceof JSONException || e instanceof JsonParseException) {
            postStatus(true, R.string.media_not_found);
        } else if (!App.isNetworkAvailable() || e instanceof IOException) {
            postStatus(true, R.string.network_connect_to_server_fail);
        } else {
            postStatus(true, R.string.more_error);
        }
    }

    @Override
    public void onComplete() {
        postStatus(false, 0);

        activity.finish();
    }

    /**
     * Every outcome goes through here, so the waiting dialog is dismissed whether the load
     * succeeds or fails.
     */
    public final void postStatus(final boolean showMessage, final int resId) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                activity.setMessageState(showMessage, resId);
                dialog.dismiss();
            }
        });
    }

    @Override
    public void onSuccess(EffectTreeResponse t) {
        response = t;

        EffectTree load = t.getEffectTree();
        int count = load.packs.length;
        // items is sized to the pack count so that slot i matches load.packs[i], and the index
        // captured in each callback keeps the replies in that order.
        items = new TemplatesResponse[count];
        for (int i = 0; i < count; i++) {
            long packId = load.packs[i].id;
            final int index = i;

            NetworkUtils.executeSerial(new TidsRequest().setTids(packId).setCallback(new ApiResponse.Callback<TemplatesResponse>() {
                @Override
                public void onSuccess(TemplatesResponse t) {
                    items[index] = t;
                }

                @Override
                public void onError(Exception e) {
                }

                @Override
                public void onComplete() {
                }
            }));
        }

        // Builds the list once the detail requests queued above have been handled
        NetworkUtils.executeSerial(new Runnable() {
            @Override
            public void run() {
                postStatus(false, 0);

                activity.showPackList(getPackList());
            }
        });
    }

    public final List<Preset> getPackList() {
        EffectTree load = response.getEffectTree();
        List<Preset> result = new ArrayList<>();

        // Each preset takes its id from the tree's pack and its title, category, thumbnail and
        // assets from the matching details.
        for (int i = 0, count = load.packs.length; i < count; i++) {
            EffectTree.Pack pack = load.packs[i];
            if (items[i] == null) {
                continue;
            }
            Template info = items[i].getTemplates();

            int assetCount = info.assets.length;
            PresetMeta[] packMeta = new PresetMeta[assetCount];

            for (int j = 0; j < assetCount; j++) {
                Template.Asset asset = info.assets[j];
                // Each asset of the pack becomes one PresetMeta, in the same order.
                packMeta[j] = new PresetMeta(asset.name, asset.url, asset.path, asset.hash);
            }
            result.add(new Preset(info.title, pack.id, info.category, info.thumbnailUrl, packMeta));
        }

        return result;
    }
}
