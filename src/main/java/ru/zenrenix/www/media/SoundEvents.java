package ru.zenrenix.www.media;

/** Events that have a sound. */
public enum SoundEvents {
    /** a personal message arrived */
    Message
}
