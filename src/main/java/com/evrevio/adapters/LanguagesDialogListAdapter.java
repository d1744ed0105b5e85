/*
 * Lists languages built from two parallel string resource arrays, sorted by name, and lets the
 * user toggle up to three of them, with selected rows using their own layout through the view
 * type. Initial selection compares the first two characters of each code with slash-separated
 * entries from the stored user's languages, or from the passed string when the stored value is
 * empty. getLangs returns the current selection as two-character codes joined by slashes.
 */
package com.evrevio.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.evrevio.R;
import com.evrevio.managers.UserDataManager;
import com.evrevio.model.Language;
import com.evrevio.model.UserData;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class LanguagesDialogListAdapter extends RecyclerView.Adapter<LanguagesDialogListAdapter.LanguagesHolder> {

    private final List<Language> languages = new ArrayList<>();
    private final Context mContext;

    /**
     * Names and codes are paired by index before sorting, so each pair stays together;
     * language_codes needs at least as many entries as language_names.
     */
    public LanguagesDialogListAdapter(Context context, String userlangs) {
        this.mContext = context;
        CharSequence[] array = mContext.getResources().getStringArray(R.array.language_names);
        CharSequence[] codeArray = mContext.getResources().getStringArray(R.array.language_codes);

        for (int pos = 0; pos < array.length; pos++) {
            Language lang = new Language();
            lang.langName = array[pos];
            lang.langCode = codeArray[pos];
            lang.selected = checkUserLangs(userlangs, codeArray[pos]);
            languages.add(lang);
        }

        Collections.sort(languages, new Comparator<Language>() {
            @Override
            public int compare(Language l1, Language l2) {
                return l1.langName.toString().compareToIgnoreCase(l2.langName.toString());
            }
        });
    }

    /**
     * Stored user languages take precedence over oldLangs, and user data is re-read on every call.
     * Example: with "en/es" stored, code "es-ES" gives "es" and matches; a code shorter than two
     * characters throws.
     */
    protected boolean checkUserLangs(String oldLangs, CharSequence code) {
        boolean match = false;
        UserData userData = UserDataManager.getInstance().getUserData(mContext);
        CharSequence[] langs = null;

        if (!TextUtils.isEmpty(userData.user_languages)) {
            langs = userData.user_languages.split("/");
        } else if (oldLangs != null) {
            langs = oldLangs.split("/");
        }

        if (langs != null) {
            for (CharSequence user_lang : langs) {
                if (code.subSequence(0, 2).equals(user_lang)) {
                    match = true;
                    break;
                }
            }
        }

        return match;
    }

    @Override
    public LanguagesDialogListAdapter.LanguagesHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v;

        switch (viewType) {
            case 0:
                v = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.item_language_selected, parent, false);
                break;
            default:
                v = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.item_language, parent, false);
                break;
        }

        return new LanguagesHolder(v, new LanguagesHolder.IMyViewHolderClicks() {
            @Override
            public void onViewClicked(int pos) {
                Language lang = getValueAt(pos);
                // A selected row is always deselected; an unselected one is selected only while
                // fewer than three are selected, else a toast is shown. Changing selection changes
                // the view type, so the notified row is rebound with the other layout.
                if (lang.selected) {
                    lang.selected = false;
                    notifyItemChanged(pos, lang);
                } else {
                    int langCount = 0;
                    for (Language language : languages) {
                        if (language.selected)
                            langCount++;
                    }
                    if (langCount == 3) {
                        Toast.makeText(mContext
                                , "Sólo se pueden seleccionar 3 idionas"
                                , Toast.LENGTH_SHORT).show();
                    } else {
                        lang.selected = true;
                        notifyItemChanged(pos, lang);
                    }
                }
            }
        });
    }

    /**
     * A slash follows each selected code except one at the last index, and any trailing slash is
     * trimmed: selecting en and es from a longer list builds "en/es/" and returns "en/es". No
     * selection returns an empty string.
     */
    public CharSequence getLangs() {
        CharSequence bla = "";
        int idx = 0;
        for (Language lang : languages) {
            if (lang.selected) {
                bla = bla + lang.langCode.subSequence(0, 2).toString();
                if (idx < languages.size() - 1)
                    bla = bla + "/";
            }
            idx++;
        }

        if (bla.toString().endsWith("/"))
            bla = bla.subSequence(0, bla.length() - 1);
        return bla;
    }

    public Language getValueAt(int position) {
        return languages.get(position);
    }

    @Override
    public void onBindViewHolder(LanguagesDialogListAdapter.LanguagesHolder holder, int position) {
        Language lang = getValueAt(position);
        holder.langName.setText(lang.langName);
    }

    @Override
    public long getItemId(int position) {
        // Stable ids are not enabled, so this value is not used for diffing.
        return languages.get(position).hashCode();
    }

    @Override
    public int getItemCount() {
        return languages.size();
    }

    /**
     * 0 maps to the selected layout in onCreateViewHolder, 1 to the default one.
     */
    @Override
    public int getItemViewType(int position) {
        Language lang = getValueAt(position);
        return (lang.selected ? 0 : 1);
    }

    public static class LanguagesHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener {

        public final TextView langName;
        private final IMyViewHolderClicks mListener;

        public LanguagesHolder(View itemView, IMyViewHolderClicks listener) {
            super(itemView);

            this.mListener = listener;
            this.langName = (TextView) itemView.findViewById(R.id.item_lang_name);

            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // Forwards the adapter position at tap time, so the listener acts on the current row.
            mListener.onViewClicked(getAdapterPosition());
        }

        public interface IMyViewHolderClicks {
            void onViewClicked(int pos);
        }
    }
}
