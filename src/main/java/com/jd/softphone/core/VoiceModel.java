/*
 * Models a fixed set of two voice lines created once, where each line's id equals its list index.
 * Every lookup scans index 0 upward and returns the first line whose attached interaction matches.
 * Status checks read each interaction's current status on every call, so the results follow the
 * interactions' own state. reset clears the lines without replacing them, so references held
 * elsewhere stay valid.
 */
package com.jd.softphone.core;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class VoiceModel {
	/**
	 * Fixed at 2 with no setter. The constructor and every scan loop use this bound.
	 */
	private int maxLines = 2;

	/**
	 * Field initializers run in declaration order, so maxLines is already 2 when this capacity is
	 * read.
	 */
	private List<VoiceLine> lines = new ArrayList<VoiceLine>(maxLines);

	public VoiceModel() {
		for (int i = 0; i < maxLines; i++) {
			// Line i gets id i, which lets getLine treat an id as a list index.
			lines.add(i, new VoiceLine(i));
		}
	}

	public int getMaxLines() {
		return maxLines;
	}

	public List<VoiceLine> getLines() {
		return lines;
	}

	/**
	 * Indexes the list directly; an id outside 0 to 1 throws IndexOutOfBoundsException.
	 */
	public VoiceLine getLine(int lineId) {
		return getLines().get(lineId);
	}

	/**
	 * Returns false for a null or unknown connId. Any line found has an interaction, so a match
	 * always returns true.
	 */
	public boolean isInUse(String connId) {
		VoiceLine voiceLine = getLineByConnId(connId);
		if (voiceLine != null) {
			return voiceLine.isInUse();
		}
		return false;
	}

	public void reset() {
		if (lines != null && lines.size() > 0) {
			Iterator<VoiceLine> it = lines.iterator();
			while (it.hasNext()) {
				VoiceLine voiceLine = it.next();
				if (voiceLine != null) {
					voiceLine.reset();
				}
			}
		}
	}

	public VoiceLine getFreeLine() {
		for (int i = 0; i < maxLines; i++) {
			if (!getLine(i).isInUse()) {
				return getLine(i);
			}
		}
		return null;
	}

	public VoiceLine getTalkingLine() {
		for (int i = 0; i < maxLines; i++) {
			Interaction interaction = getLine(i).getInteraction();
			if (interaction != null) {
				InteractionStatus interactionStatus = interaction.getStatus();
				if (interactionStatus == InteractionStatus.Established) {
					return getLine(i);
				}
			}
		}
		return null;
	}

	/**
	 * Lines without an interaction are skipped, as in the other status scans.
	 */
	public VoiceLine getRingingLine() {
		for (int i = 0; i < maxLines; i++) {
			Interaction interaction = getLine(i).getInteraction();
			if (interaction != null) {
				InteractionStatus interactionStatus = interaction.getStatus();
				if (interactionStatus == InteractionStatus.Ringing) {
					return getLine(i);
				}
			}
		}
		return null;
	}

	public VoiceLine getDialingLine() {
		for (int i = 0; i < maxLines; i++) {
			Interaction interaction = getLine(i).getInteraction();
			if (interaction != null) {
				InteractionStatus interactionStatus = interaction.getStatus();
				if (interactionStatus == InteractionStatus.Dialing) {
					return getLine(i);
				}
			}
		}
		return null;
	}

	/**
	 * Reports only whether any line is Held, not which one.
	 */
	public boolean hasHeldLine() {
		for (int i = 0; i < maxLines; i++) {
			Interaction interaction = getLine(i).getInteraction();
			if (interaction != null) {
				InteractionStatus interactionStatus = interaction.getStatus();
				if (interactionStatus == InteractionStatus.Held) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Lines with no interaction or a null conn id are skipped, and ids are matched with equals.
	 */
	public VoiceLine getLineByConnId(String connId) {
		if (connId == null) {
			return null;
		}
		for (int i = 0; i < maxLines; i++) {
			if (getLine(i).getInteraction() != null) {
				String id = getLine(i).getInteraction().getConnId();
				if (id != null && id.equals(connId)) {
					return getLine(i);
				}
			}
		}
		return null;
	}

}
