/*
 * Marker id type for note entities; it adds no members.
 */
package org.torrevio.commons.client.notes;

import org.torrevio.commons.integration.dataaccess.dao.IsEntityId;

public interface NoteId extends IsEntityId {
}
