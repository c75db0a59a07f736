package com.melrobex.mysqlviewer;

/**
 * Kind of schema object a RecyclerAdapter lists.
 */
public enum FragmentType {
	DATABASE, TABLE, VIEW, PROCEDURE, FUNCTION, TRIGGER, EVENT
}
