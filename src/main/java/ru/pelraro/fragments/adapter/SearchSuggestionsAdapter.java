/*
 * Shows search suggestions as one text row each, reusing recycled rows through a tag-held holder.
 * Until setSuggestions is called the list has zero rows.
 */
package ru.pelraro.fragments.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.my.mail.R;

import java.util.List;

import ru.pelraro.fragments.mailbox.SearchSuggestion;

public class SearchSuggestionsAdapter extends BaseAdapter {

    private Context context;
    /**
     * Null until setSuggestions is called, which getCount and getItem allow for.
     */
    private List<SearchSuggestion> suggestions;

    public SearchSuggestionsAdapter(Context context) {
        this.context = context;
    }

    @Override
    public int getCount() {
        if (suggestions != null)
            return suggestions.size();

        return 0;
    }

    @Override
    public Object getItem(int position) {
        if (suggestions != null)
            return suggestions.get(position);

        return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    private static class SuggestionHolder {
        TextView suggestionText;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        SuggestionHolder viewHolder;

        // Assumes suggestions is set; this holds because the list only asks for positions below
        // getCount, which is 0 while it is null.
        SearchSuggestion suggest = suggestions.get(position);
        String text = suggest.getText();

        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.search_suggest_message, null);
            viewHolder = new SuggestionHolder();
            viewHolder.suggestionText = (TextView) convertView.findViewById(R.id.suggestion);
            // The holder is kept on the row so that reuse skips another findViewById.
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (SuggestionHolder) convertView.getTag();
        }

        // A null text clears whatever a recycled row showed before.
        if (text != null) {
            viewHolder.suggestionText.setText(text);
        } else {
            viewHolder.suggestionText.setText("");
        }
        return convertView;
    }

    public void setSuggestions(List<SearchSuggestion> suggestions) {
        // Does not notify the list; the rows change only after notifyDataSetChanged is called.
        this.suggestions = suggestions;
    }
}
