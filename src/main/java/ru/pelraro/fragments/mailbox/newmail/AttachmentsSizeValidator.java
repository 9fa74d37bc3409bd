/*
 * Checks the combined attachment size in bytes against a fixed limit and returns either an OK
 * result or a result that points to the too-big message.
 */
package ru.pelraro.fragments.mailbox.newmail;

import com.my.mail.R;

import ru.pelraro.registration.validator.UserDataValidator;

public class AttachmentsSizeValidator extends UserDataValidator<Long> {

    // 25 MB
    public static final long MAX_ATTACHMENTS_SIZE = 26214400L;

    @Override
    public Result getValidationResult(Long attachmentsFullSize) {
        // A negative size is a caller error and throws instead of producing a result; a null
        // argument fails when it is unboxed.
        if (attachmentsFullSize < 0) {
            throw new IllegalArgumentException("attachmentsFullSize must be >=0, attachmentsFullSize = " + attachmentsFullSize);
        }
        // The limit is inclusive: 26214400 bytes (25 × 1024 × 1024) passes, and 26214401 fails.
        if (attachmentsFullSize > MAX_ATTACHMENTS_SIZE) {
            return createTooBigResult();
        }
        return new OkResult();
    }

    private ResStrResult createTooBigResult() {
        return new ResStrResult(R.string.attachments_too_big);
    }
}
