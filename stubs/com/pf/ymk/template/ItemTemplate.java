// Stand-in for the makeup engine's template data (not available here): only what this project calls.
package com.pf.ymk.template;

/** The template of one makeup item. */
public class ItemTemplate {
}
