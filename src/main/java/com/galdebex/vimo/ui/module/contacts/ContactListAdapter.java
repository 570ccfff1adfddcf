/*
 * Adapts a list of contacts to a RecyclerView, with one avatar-and-name row per contact, and
 * forwards taps on a row to a ContactListListener. It also serves as a SectionIndexer for fast
 * scrolling. getSections builds the letter sections from sectionList and records where each one
 * starts, and getPositionForSection reads that record.
 */
package com.galdebex.vimo.ui.module.contacts;

import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.galdebex.vimo.R;
import com.galdebex.vimo.utils.listener.ContactListListener;
import com.brivovik.contacts.model.ContactObject;

import java.util.ArrayList;
import java.util.List;

public class ContactListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements SectionIndexer {

    /**
     * The contacts list feeds the rows and sectionList feeds the section letters;
     * mSectionPositions stays null until getSections runs.
     */
    public ContactListListener listListener = null;
    public ArrayList<ContactObject> contacts = null;
    public ArrayList<String> sectionList = null;
    public ArrayList<Integer> mSectionPositions;

    public ContactListAdapter(ContactListListener listener, ArrayList<ContactObject> objects, ArrayList<String> sList) {
        listListener = listener;
        contacts = objects;
        sectionList = sList;
    }

    /**
     * Every row uses the same layout, so a single view type is enough.
     */
    @Override
    public int getItemViewType(int position) {
        return 0;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int viewType) {
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.list_contact_item, viewGroup, false);
        return new ContactViewHolder(view);
    }


    /**
     * The row position is used as the item id.
     */
    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getItemCount() {
        if (contacts == null) {
            return 0;
        }
        return contacts.size();
    }


    /**
     * Replaces both lists without notifying the RecyclerView, so the new data shows only after the
     * caller triggers a notify.
     */
    public void updateContacts(ArrayList<ContactObject> objects, ArrayList<String> sList) {
        contacts = objects;
        sectionList = sList;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        ((ContactViewHolder) holder).setObject(contacts.get(position));
    }

    @Override
    public int getSectionForPosition(int i) {
        return 0;
    }

    /**
     * Reads the start positions recorded by getSections, so getSections has to run first.
     */
    @Override
    public int getPositionForSection(int section) {
        return mSectionPositions.get(section);
    }

    /**
     * Each entry's first character, uppercased, becomes a section, and only its first occurrence
     * records a start index. Example: ["adam", "Alice", "bob"] gives sections [A, B] with
     * positions [0, 2]. A null sectionList returns null.
     */
    @Override
    public Object[] getSections() {
        List<String> sections = new ArrayList<>(26);
        mSectionPositions = new ArrayList<>(26);
        if (sectionList != null) {
            for (int i = 0, size = sectionList.size(); i < size; i++) {
                String section = String.valueOf(sectionList.get(i).charAt(0)).toUpperCase();
                if (!sections.contains(section)) {
                    sections.add(section);
                    mSectionPositions.add(i);
                }
            }
            return sections.toArray(new String[0]);
        }
        return null;
    }

    public class ContactViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        public ImageView avatarImage = null;
        public TextView name = null;
        public ContactObject object = null;

        public ContactViewHolder(@NonNull View itemView) {
            super(itemView);
            avatarImage = itemView.findViewById(R.id.avatarImage);
            name = itemView.findViewById(R.id.name);
            itemView.setOnClickListener(this);
        }

        /**
         * A null URI, or one that gives no drawable, falls back to the large default avatar.
         */
        private void setCircleImageView(String photoUri) {
            if (photoUri != null) {
                avatarImage.setImageURI(Uri.parse(photoUri));
                if (avatarImage.getDrawable() == null) avatarImage.setImageResource(R.drawable.avatar_large);
            } else {
                avatarImage.setImageResource(R.drawable.avatar_large);
            }
        }

        private void setName(String s) {
            name.setText(s);
        }

        /**
         * Called from onBindViewHolder on every rebind; the stored object is the one onClick
         * reports.
         */
        public void setObject(ContactObject o) {
            object = o;
            setCircleImageView(o.getPhotoUri());
            setName(o.getName());
        }

        /**
         * Reports the contact currently bound to this holder.
         */
        @Override
        public void onClick(View v) {
            listListener.onContactChosen(object);
        }
    }
}
