package ru.synotor.mobile.utils;

import android.support.v4.content.FileProvider;

/**
 * Класс поставщика данных для приложения
 */

public class GenericFileProvider extends FileProvider {
}
