/*
 * Keeps two preference lists of card IDs: cards that should animate and cards excluded from
 * animation. updateAnimationCards rebuilds the first list from the default region's cards minus
 * the excluded ones, and setCardAnimation moves a single ID between the two lists. Both lists pass
 * through a HashSet before saving, so duplicates are dropped and their stored order is not kept.
 */
package app.common;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import app.db.DashboardDatabase;
import model.Card;
import prefs.SharedPreferenceData;

public class CardAnimationHelper {


    public void updateAnimationCards(Context ctx, SharedPreferenceData sharedPreferenceData, DashboardDatabase dashboardDatabase) throws IndexOutOfBoundsException {
        // A null database leaves both stored lists untouched.
        if (dashboardDatabase != null) {

            List<String> cardAnimationList = new ArrayList<>();
            List<String> cardAnimationNotList = new ArrayList<>();
            if (sharedPreferenceData.getStringList("CARD_ID_FOR_NOT_ANIMATION") != null) {
                cardAnimationNotList.addAll(sharedPreferenceData.getStringList("CARD_ID_FOR_NOT_ANIMATION"));
            }

            List<Card> listCardByRegion = dashboardDatabase.getCardsByRegion(sharedPreferenceData.getString(ctx, "DEFAULT_REGION"));
            // When the region has no cards, the previously saved animation list stays as it was.
            if (listCardByRegion.size() > 0) {


                // Example: region cards A, B and C with an excluded list of [B] give [A, C] to
                // save.
                for (int k = 0; k < listCardByRegion.size(); k++) {
                    if (!cardAnimationNotList.contains(listCardByRegion.get(k).getCardId())) {
                        cardAnimationList.add(listCardByRegion.get(k).getCardId());
                    }


                }


                // Remove duplicates
                Set<String> stringSet = new HashSet<>(cardAnimationList);
                cardAnimationList.clear();
                cardAnimationList.addAll(stringSet);



                sharedPreferenceData.putStringList(ctx, "CARD_ID_FOR_ANIMATION", cardAnimationList);
            }

        }

    }

    public void setCardAnimation(Context ctx, String status, boolean always, SharedPreferenceData sharedPreferenceData) {
        // The animation list must already exist in preferences; otherwise nothing happens, and the
        // excluded list is not touched either.
        if (sharedPreferenceData.getStringList("CARD_ID_FOR_ANIMATION") != null) {

            List<String> cardIdForNotAnimation = new ArrayList<>();
            if (sharedPreferenceData.getStringList("CARD_ID_FOR_NOT_ANIMATION") != null) {
                cardIdForNotAnimation.addAll(sharedPreferenceData.getStringList("CARD_ID_FOR_NOT_ANIMATION"));
            }
            List<String> cardIdForAnimation = new ArrayList<>(sharedPreferenceData.getStringList("CARD_ID_FOR_ANIMATION"));



            // Example: animate [A, C] and excluded [B]. Calling with "A" and false saves animate
            // [C] and excluded [B, A]; calling again with true moves A back to animate.
            // List.remove drops only the first match, and the dedupe that follows removes any
            // repeats.
            if (!always) {
                cardIdForAnimation.remove(status);
                cardIdForNotAnimation.add(status);
            } else {
                cardIdForAnimation.add(status);
                cardIdForNotAnimation.remove(status);
            }

            // Remove duplicates
            Set<String> stringSet = new HashSet<>(cardIdForNotAnimation);
            cardIdForNotAnimation.clear();
            cardIdForNotAnimation.addAll(stringSet);
            sharedPreferenceData.putStringList(ctx, "CARD_ID_FOR_NOT_ANIMATION", cardIdForNotAnimation);

            Set<String> stringSetAni = new HashSet<>(cardIdForAnimation);
            cardIdForAnimation.clear();
            cardIdForAnimation.addAll(stringSetAni);
            sharedPreferenceData.putStringList(ctx, "CARD_ID_FOR_ANIMATION", cardIdForAnimation);



        }
    }


}
