/*
 * Expands one Record into a LinkedList of EntryItem objects, one per key from getKeys. Each item
 * is filled from the record's header, from the data under that key and from the record's details,
 * and is then given the record's owner.
 */
package app.factory;

import base.Record;
import common.BaseFactory;
import items.EntryItem;
import mapping.DetailsMapper;
import mapping.ItemMapper;
import model.Entry;

import java.util.Collection;
import java.util.LinkedList;
import java.util.Set;

public class EntryFactory extends BaseFactory {

    @Override
    public Collection buildEntries(Record profile) {

        Collection entries = new LinkedList<>();

        // An empty key set yields an empty collection; the unchecked cast assumes every key is a
        // String.
        Set<String> imageIds = (Set<String>) profile.getKeys();

        for (String imageId : imageIds) {

            EntryItem face = new EntryItem();

            // Both casts require the profile to be an Entry, or ClassCastException is thrown here.
            ItemMapper.copyHeader(face, ((Entry) profile).getHeader());
            ItemMapper.fillFromKey(profile, face, imageId);
            DetailsMapper.apply(((Entry) profile).getDetails(), face);

            entries.add(face);
            face.setOwner(profile.getOwner());
        }

        return entries;
    }

    @Override
    public Entry create() {
        return new Entry();
    }
}
