/*
 * Stand-in for the UiStatus library (com.fengchen.uistatus), which no registry serves: a small
 * working replacement with only the members this app calls.
 */
package com.fengchen.uistatus.controller;

public interface IUiStatusController {
    void changeUiStatusIgnore(int status);
}
