package ru.pelraro.ui.writemail;

/**
 * The compose screen as other applications reach it: ACTION_SEND/SENDTO with a mailto: uri or
 * the standard share extras.
 */
public class SharingActivity extends WriteActivity {
}
