/*
 * Holds the chat page's appearance settings as plain strings: colors, bubble radii, header texts
 * and a welcome text. ChatConfigManager serializes this object with Gson, so the field names, not
 * the accessor names, become the JSON keys the page receives, and renaming a field changes its
 * key. Setters store values as given with no checks, and unset fields stay null.
 */
package com.example.weblibrary.Bean;

public class ChatConfig {

    /**
     * Left bubbles map to the service fields and right bubbles to the customer fields throughout
     * the accessors below.
     */
    public String m_53_header_show;                 //导航栏样式

    public String m_53_tit_bgcolor;                 //导航栏背景色

    public String m_53_service_bgcolor;             //左侧气泡背景色

    public String m_53_system_bgcolor;              //系统提示背景色

    /**
     * Radius values carry their unit, e.g. "1.5rem", which ChatConfigManager builds from the
     * double 1.5.
     */
    public String m_53_customer_radius;             //右侧气泡边框弧度(数字+rem)

    public String m_53_service_radius;              //左侧气泡边框弧度(数字+rem)

    public String m_53_service_textcolor;           //左侧气泡文字颜色

    public String m_53_system_textcolor;            //系统提示文字颜色

    public String m_53_customer_textcolor;          //右侧气泡文字颜色

    /**
     * Colors arrive from ChatConfigManager as "#RRGGBB" strings, e.g. "#3366CC".
     */
    public String m_53_customer_bgcolor;            //右侧气泡背景色

    public String m_53_fresh_text;                  //加载更多

    public String m_53_fresh_no_text;               //没有历史消息

    public String m_53_welcome_text;                //欢迎语

    /*----------------------------*/

    public void setNavigationShow(String showOption) {
        // No ChatConfigManager method sets the header style, so it stays null unless this setter
        // is called directly.
        m_53_header_show = showOption;
    }

    /**
     * Returns null until a value has been set.
     */
    public String getNavigationShow() {
        return m_53_header_show;
    }

    /*----------------------------*/

    public void setNavigationBackgroundColor(String color) {
        m_53_tit_bgcolor = color;
    }

    public String getNavigationBackgroundColor() {
        return m_53_tit_bgcolor;
    }

    /*----------------------------*/

    public void setLeftChatBubbleBackgroundColor(String color) {
        m_53_service_bgcolor = color;
    }

    public String getLeftChatBubbleBackgroundColor() {
        return m_53_service_bgcolor;
    }

    /*----------------------------*/

    public void setRightChatBubbleBackgroundColor(String color) {
        m_53_customer_bgcolor = color;
    }

    public String getRightChatBubbleBackgroundColor() {
        return m_53_customer_bgcolor;
    }

    /*----------------------------*/

    public void setLeftChatTextColor(String color) {

        m_53_service_textcolor = color;
    }

    public String getLeftChatTextColor() {

        return m_53_service_textcolor;
    }

    /*----------------------------*/

    public void setRightChatTextColor(String color) {

        m_53_customer_textcolor = color;
    }

    public String getRightChatTextColor() {

        return m_53_customer_textcolor;
    }

    /*----------------------------*/

    public void setLeftChatBubbleRadius(String dimensionRem) {

        // Expects a number followed by "rem", and the string is kept exactly as given.
        m_53_service_radius = dimensionRem;
    }

    public String getLeftChatBubbleRadius() {

        return m_53_service_radius;
    }

    /*----------------------------*/

    public void setRightChatBubbleRadius(String dimensionRem) {

        m_53_customer_radius = dimensionRem;
    }

    public String getRightChatBubbleRadius() {

        return m_53_customer_radius;
    }

    /*----------------------------*/

    public void setSystemTipsTextColor(String color) {

        m_53_system_textcolor = color;
    }

    public String getSystemTipsTextColor() {
        return m_53_system_textcolor;
    }

    /*----------------------------*/

    public void setSystemTipsBackgroundColor(String color) {

        m_53_system_bgcolor = color;
    }

    public String getSystemTipsBackgroundColor() {

        return m_53_system_bgcolor;
    }

    /*----------------------------*/

    public void setRefreshingHeaderText(String text) {

        // This text, the no-more-history text and the welcome text have no ChatConfigManager
        // setter, so they are set only through these methods.
        m_53_fresh_text = text;
    }

    public String getRefreshingHeaderText() {

        return m_53_fresh_text;
    }

    /*----------------------------*/

    public void setRefreshNoMoreDataHeaderText(String text) {

        m_53_fresh_no_text = text;
    }

    public String getRefreshNoMoreDataHeaderText() {

        return m_53_fresh_no_text;
    }

    /*----------------------------*/

    public void setWelcomeText(String text) {

        m_53_welcome_text = text;
    }

    public String getWelcomeText() {

        return m_53_welcome_text;
    }

    /*----------------------------*/

}
