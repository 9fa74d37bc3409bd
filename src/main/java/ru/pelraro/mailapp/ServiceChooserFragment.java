/*
 * Builds a ListView in code, with no layout file, whose rows come from the fixed SERVICES array.
 * Each row reuses the platform's one-line text row, then swaps in the service's name resource and
 * puts its logo on the left. A tap passes the service at that position to selectService, inherited
 * from LoginNavigator, which decides what happens next.
 */
package ru.pelraro.mailapp;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import ru.pelraro.auth.EmailServiceResources;
import ru.pelraro.auth.LoginNavigator;

/**
 * The first login screen: the mail services to sign in with, one a row (the service's name, with
 * its logo where it has one).
 */
public class ServiceChooserFragment extends LoginNavigator {

    /**
     * Row order follows this array, and both getView and the click listener index it by position,
     * so the two always agree on which service a row is.
     */
    private static final EmailServiceResources.MailServiceResources[] SERVICES = {
            EmailServiceResources.MailServiceResources.MAILRU_DEFAULT,
            EmailServiceResources.MailServiceResources.MYCOM,
            EmailServiceResources.MailServiceResources.GOOGLE,
            EmailServiceResources.MailServiceResources.YANDEX,
            EmailServiceResources.MailServiceResources.YAHOO,
            EmailServiceResources.MailServiceResources.OUTLOOK,
            EmailServiceResources.MailServiceResources.OTHER
    };

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        ListView list = new ListView(getContext());
        list.setAdapter(new ArrayAdapter<EmailServiceResources.MailServiceResources>(getContext(),
                android.R.layout.simple_list_item_1, SERVICES) {
            @NonNull
            @Override
            public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
                // The base adapter inflates or reuses convertView and fills it with the item's
                // toString; the name resource set below replaces that text.
                TextView row = (TextView) super.getView(position, convertView, parent);
                EmailServiceResources.MailServiceResources service = SERVICES[position];
                row.setText(service.getNameResourceId());
                // A logo id of 0 puts no drawable on that side, so a service without a logo simply
                // shows its name.
                row.setCompoundDrawablesWithIntrinsicBounds(service.getLogoResourceId(), 0, 0, 0);
                return row;
            }
        });
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                selectService(SERVICES[position]);
            }
        });
        return list;
    }
}
