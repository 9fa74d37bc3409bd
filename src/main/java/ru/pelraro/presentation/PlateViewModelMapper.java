package ru.pelraro.presentation;

import android.content.Context;

import ru.pelraro.mailbox.content.CustomPlateInfo;

/**
 * Turns a plate into what its view shows. Each plate type (and a node of a plate's tree) names the
 * mapper that fits its layout: one button, two buttons, an account offer, a custom plate.
 */
public abstract class PlateViewModelMapper {

    public abstract PlateViewModel map(Plate plate, PlatePresenter presenter, Context context);

    /**
     * Text, image and a single confirm button.
     */
    public static class DefaultMapper extends PlateViewModelMapper {
        @Override
        public PlateViewModel map(Plate plate, PlatePresenter presenter, Context context) {
            return new PlateViewModel(plate.getPlateText(context), plate.getPlateImgResId(), plate.getImageUrl(),
                    null, plate.getConfirmBtnText(context), true, presenter);
        }
    }

    /**
     * Text and image with a confirm and a postpone button.
     */
    public static class ButtonsMapper extends PlateViewModelMapper {
        @Override
        public PlateViewModel map(Plate plate, PlatePresenter presenter, Context context) {
            return new PlateViewModel(plate.getPlateText(context), plate.getPlateImgResId(), plate.getImageUrl(),
                    plate.getPostponeBtnText(context), plate.getConfirmBtnText(context), true, presenter);
        }
    }

    /**
     * A node of a two-step plate: the text and buttons of the step reached.
     */
    public static class TupleMapper extends ButtonsMapper {
    }

    /**
     * The offer to add a Google account.
     */
    public static class AddGoogleMapper extends DefaultMapper {
    }

    /**
     * A plate described by the server: its own texts and image URL.
     */
    public static class CustomMapper extends PlateViewModelMapper {
        @Override
        public PlateViewModel map(Plate plate, PlatePresenter presenter, Context context) {
            CustomPlateInfo info = plate.getCustomPlateInfo();
            if (info == null) {
                return new PlateViewModel(plate.getPlateText(context), 0, plate.getImageUrl(), null,
                        plate.getConfirmBtnText(context), true, presenter);
            }
            CustomPlateInfo.Button disagree = info.getDisagreeButton();
            CustomPlateInfo.Button agree = info.getAgreeButton();
            return new PlateViewModel(plate.getPlateText(context), 0, plate.getImageUrl(),
                    disagree == null ? null : disagree.getTitle(), agree == null ? null : agree.getTitle(),
                    info.isVisibleCloseButton(), presenter);
        }
    }

    /**
     * A plate of an unknown type; it is never shown.
     */
    public static class UnknownMapper extends PlateViewModelMapper {
        @Override
        public PlateViewModel map(Plate plate, PlatePresenter presenter, Context context) {
            return new PlateViewModel("", 0, null, null, null, false, presenter);
        }
    }
}
