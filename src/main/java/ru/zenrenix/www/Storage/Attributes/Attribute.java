package ru.zenrenix.www.Storage.Attributes;

import android.graphics.Color;

import java.io.Serializable;

/**
 *  Атрибут
 */
public class Attribute implements Serializable {

    /** Код атрибута */
    public int id;
    /** Короткое название атрибута */
    public String shortName;
    /**  Название атрибута */
    public String name;
    /** Цвет атрибута */
    public int rgbColor;
    /** Сумма по атрибуту */
    public float sum;
    /** Процент по атрибуту */
    public float percent;

    /**
     * Проверка короткого названия на валидность
     * @return  валиден
     */
    public boolean isExistShortName() {
        // Null and "" both count as missing; a whitespace-only name counts as present.
        return shortName != null && !"".equals(shortName);
    }

    /**
     * Получение цвета текста, чтобы он был виднее на фоне
     * @return цвет текста
     */
    public int getTextColor() {
        // Weights sum to 1000, so the result ranges 0..255000. For 0x0000FF: 255*290 = 73950,
        // below 130000, so white text.
        int average = ((rgbColor &  0x000000FF)       * 290) +
                      (((rgbColor & 0x0000FF00) >> 8) * 587) +
                      (((rgbColor & 0x00FF0000) >> 16)* 123);
        return average >= 130000 ? Color.BLACK : Color.WHITE;
    }

    /**
     * Получение цвета заднего фона ячейки
     * @return  цвет
     */
    public int getBackgroundColor() {
        // Low and high bytes are swapped, so 0x0000FF gives Color.rgb(255, 0, 0).
        return Color.rgb(rgbColor & 0x0000FF, (rgbColor & 0x00FF00) >> 8, (rgbColor & 0xFF0000) >> 16);
    }
}
