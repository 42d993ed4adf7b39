package ru.zenrenix.www.Storage.Attributes;

import ru.zenrenix.www.utils.Utils;

/**
 * Хранилище со справочником атрибутов
 */
public class AttributesStorage {

    /**
     * One file holds the whole directory; save overwrites it.
     */
    private static final String ATTRIBUTES_FILE_NAME = "Attributes.dat";

    /** Экземпляр хранилища */
    private static volatile AttributesStorage instance = null;

    /** Справочник с данными о доступных атрибутах */
    private Attributes attributes;

    /** Приватный конструктор */
    private AttributesStorage() {
        // Loads once, on first access. If the file yields nothing, attributes stays null and the
        // getters below fall back.
        load();
    }

    /**
     * Получение экземпляра хранилища
     */
    public static AttributesStorage getInstance() {
        if (instance == null) {
            synchronized (AttributesStorage.class) {
                instance = new AttributesStorage();
            }
        }
        return instance;
    }
    
    /** Получение версии атрибутов */
    public int getVersion() {
        // Returns 0 while nothing is loaded.
        return attributes != null ? attributes.getVersion() : 0;
    }

    /**
     * Получение атрибута по его коду из списка атрибутов
     * @param id код атрибута
     */
    public Attribute getAttributeById(int id) {
        // Returns null both when nothing is loaded and when the id is absent.
        return attributes != null ? attributes.getById(id) : null;
    }

    /**
     * Устанавливает заданные атрибуты и сохраняет их
     * @param attributes список атрибутов
     */
    public void setAttributes(Attributes attributes) {
        this.attributes = attributes;
        // Sorting happens before save so the file always holds the sorted order. attributes must
        // not be null here.
        this.attributes.sort();
        save();
    }

    /** Сохранение списка атрибутов в файл */
    private void save() {
        Utils.saveFileBySerializable(ATTRIBUTES_FILE_NAME, this.attributes);
    }

    /** Загрузка списка атрибутов из хранилища */
    private void load() {
        // The file must contain a serialized Attributes, or the cast fails.
        this.attributes = (Attributes)Utils.loadFileBySerializable(ATTRIBUTES_FILE_NAME);
    }

    /** Очистка списка атрибутов */
    public void clearAttributes() {
        // Clears memory only; the file keeps the old list until the next setAttributes.
        if (attributes != null)
            attributes.clear();
    }
}
