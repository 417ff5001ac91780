/*
 * Represents one numbered voice slot that holds at most one interaction and an answered flag. A
 * line counts as in use exactly when an interaction is attached. reset clears the interaction and
 * the flag but keeps the id, so VoiceModel can reuse the same slot objects.
 */
package com.jd.softphone.core;

import java.io.Serializable;

public class VoiceLine implements Serializable {

	/** The Constant serialVersionUID. */
	private static final long serialVersionUID = -857646741290695930L;

	private int lineId;

	private Interaction interaction;

	private boolean answered = false;

	/**
	 * The reset call sets values that already match the field defaults: a null interaction and
	 * answered false.
	 */
	public VoiceLine(int lineId) {
		this.lineId = lineId;
		this.reset();
	}

	/**
	 * lineId stays at its default of 0, and the status argument is not stored anywhere.
	 */
	public VoiceLine(String status, Interaction interaction) {
		this.interaction = interaction;
	}

	public int getLineId() {
		return lineId;
	}

	public void setLineId(int lineId) {
		this.lineId = lineId;
	}

	public Interaction getInteraction() {
		return interaction;
	}

	public void setInteraction(Interaction interaction) {
		this.interaction = interaction;
	}

	public void reset() {
		this.interaction = null;
		this.answered = false;
	}

	/**
	 * The answered flag plays no part here; a line with an interaction is in use even when it is
	 * unanswered.
	 */
	public boolean isInUse() {
		if (interaction != null) {
			return true;
		}
		return false;
	}

	public void setAnswered(boolean answered) {
		this.answered = answered;
	}

	public boolean hasAnswered() {
		return this.answered;
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		// When no interaction is attached, the text shows interaction=null.
		StringBuffer sb = new StringBuffer();

		sb.append("[");
		sb.append("lineId=" + lineId);
		sb.append(",answered=" + answered);
		sb.append(",interaction=" + interaction);
		sb.append("]");

		return sb.toString();
	}
}
