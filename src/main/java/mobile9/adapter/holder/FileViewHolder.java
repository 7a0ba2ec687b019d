/*
 * Wraps one RecyclerView row view and builds twelve sub-holders on it, one per file-screen model
 * such as preview, ringtones, info, volume, chapter, card, loading, collection card and related
 * entries. Every sub-holder receives the same itemView, so the holder carries all of them whatever
 * layout the row was inflated from. Callers read the public field that matches the row they bind.
 */
package mobile9.adapter.holder;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import mobile9.adapter.model.CollectionCardItem;
import mobile9.adapter.model.FileCardItem;
import mobile9.adapter.model.FileChapter;
import mobile9.adapter.model.FileDetail;
import mobile9.adapter.model.FileInfo;
import mobile9.adapter.model.FileLoading;
import mobile9.adapter.model.FilePreview;
import mobile9.adapter.model.FilePreviewFonts;
import mobile9.adapter.model.FilePreviewMulti;
import mobile9.adapter.model.FileRelated;
import mobile9.adapter.model.FileRingtones;
import mobile9.adapter.model.FileVolume;

public class FileViewHolder extends RecyclerView.ViewHolder {
    public FilePreview.ViewHolder preview;
    public FilePreviewMulti.ViewHolder previewMulti;
    public FilePreviewFonts.ViewHolder previewFonts;
    public FileRingtones.ViewHolder ringtones;

    public FileInfo.ViewHolder info;
    public FileDetail.ViewHolder detail;

    public FileVolume.ViewHolder volume;
    public FileChapter.ViewHolder chapter;

    public FileCardItem.ViewHolder cardItem;
    public FileLoading.ViewHolder loading;

    public CollectionCardItem.ViewHolder collectionCard;

    public FileRelated.ViewHolder related;

    public FileViewHolder(View itemView) {
        super(itemView);

        // All twelve are created eagerly here, so every field is non-null once the constructor
        // returns. A new model type needs both a field and a construction line in this
        // constructor.
        preview = new FilePreview.ViewHolder(itemView);
        previewMulti = new FilePreviewMulti.ViewHolder(itemView);
        previewFonts = new FilePreviewFonts.ViewHolder(itemView);
        ringtones = new FileRingtones.ViewHolder(itemView);

        info = new FileInfo.ViewHolder(itemView);
        detail = new FileDetail.ViewHolder(itemView);

        volume = new FileVolume.ViewHolder(itemView);
        chapter = new FileChapter.ViewHolder(itemView);

        cardItem = new FileCardItem.ViewHolder(itemView);
        loading = new FileLoading.ViewHolder(itemView);

        collectionCard = new CollectionCardItem.ViewHolder(itemView);

        related = new FileRelated.ViewHolder(itemView);
    }
}
