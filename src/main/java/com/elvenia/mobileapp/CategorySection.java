/*
 * Groups the cards of one list section; buildSection fills only forumCards.
 */
package com.elvenia.mobileapp;

import java.util.ArrayList;
import java.util.List;

public class CategorySection {
    public List<ForumCardData> forumCards = new ArrayList<>();
    public String categoryTitle;
}
