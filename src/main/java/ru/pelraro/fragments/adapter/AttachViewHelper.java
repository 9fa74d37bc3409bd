package ru.pelraro.fragments.adapter;

import android.view.View;

import ru.pelraro.mailbox.content.AttachInformation;

/**
 * Answers questions about attachment rows bound by AttachBinder, which tags each row with the id
 * of the attachment it shows.
 */
public class AttachViewHelper {

    private AttachViewHelper() {
    }

    /**
     * False for a recycled row that now shows another attachment.
     */
    public static boolean isShowingAttach(View root, AttachInformation attach) {
        Object tag = root.getTag();
        return tag != null && tag.equals(attach.getId());
    }
}
