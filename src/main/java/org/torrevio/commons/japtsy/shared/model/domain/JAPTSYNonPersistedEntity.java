package org.torrevio.commons.japtsy.shared.model.domain;

/**
 * An entity not stored yet, sent by value: its properties travel apart, under its id.
 */
public class JAPTSYNonPersistedEntity extends EntityReference {
}
