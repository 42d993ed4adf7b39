package ru.zenrenix.www.Storage.Attributes;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * Список атрибутов с версией
 */
public class Attributes extends ArrayList<Attribute> implements Serializable {

    /** Версия списка атрибутов на сервере */
    private int version;

    public Attributes(int version) {
        this.version = version;
    }

    public int getVersion() {
        return version;
    }

    /**
     * @return the attribute with this id, or null
     */
    public Attribute getById(int id) {
        for (Attribute attribute : this)
            if (attribute.id == id)
                return attribute;
        return null;
    }

    /** Сортировка по коду атрибута */
    public void sort() {
        Collections.sort(this, new Comparator<Attribute>() {
            @Override
            public int compare(Attribute a1, Attribute a2) {
                return Integer.compare(a1.id, a2.id);
            }
        });
    }
}
