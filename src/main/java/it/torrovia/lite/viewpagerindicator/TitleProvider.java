/*
 * Supplies the text TitlePageIndicator draws for each page position.
 */
package it.torrovia.lite.viewpagerindicator;

/**
 * Adapter side of the title indicator: the title shown for each page.
 */
public interface TitleProvider {

    String getTitle(int position);
}
