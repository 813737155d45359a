package ru.synotor.mobile.utils;

/**
 * Класс интерфейса завершения выполнения задачи
 */

public interface OnTaskCompleted {
    void onTaskCompleted(Object result);
}
