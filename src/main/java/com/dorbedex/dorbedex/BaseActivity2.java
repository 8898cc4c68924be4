package com.dorbedex.dorbedex;

import java.util.ArrayList;

import app.common.DialogCallback;
import app.common.PermissionCallback;

import session.UserSession;


import model.Card;

import organizations.Organization;
import com.google.gson.reflect.TypeToken;

public class BaseActivity2 {
    /**
     * Confirming sets the session's primary email to the chosen text and then ends the selection.
     * The other callbacks do nothing.
     */
    static final class SelectionCallback implements DialogCallback {
        final String text;
        final BaseActivity2 activity;


        SelectionCallback(String s, BaseActivity2 baseActivity2) {
            this.text = s;
            this.activity = baseActivity2;
        }

        @Override
        public void onPositiveButton() {

            UserSession user = UserSession.Companion.getInstance();
            // No session means the email is not stored, but the selection still finishes.
            if (user != null) user.setPrimaryEmail(text.toString());
            BaseActivity2.finishSelection(activity);

        }

        @Override
        public void onNegativeButton() {
        }


        @Override
        public void onTextEntered(CharSequence input) {
        }


        @Override
        public void onOptionSelected(int index, String selectData, String selectDataUrl, Organization organization) {
        }
    }

    static final class ListTypeToken extends TypeToken<ArrayList<Card>> {
        ListTypeToken() {
            super();
        }
    }


    final static class ActionListener implements PermissionCallback {
        ActionListener() {
        }

        @Override
        public void onAction() {

        }
    }
}
