package ru.synotor.mobile.settings;

/**
 * Настройки приложения (меню главного экрана): SettingsFragment по этому классу выбирает SCREEN_LOCAL
 */
public class LocalSettingsActivity extends SettingsActivity {
}
