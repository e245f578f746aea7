package com.evbevel.rck;

import android.content.DialogInterface;
import android.inputmethodservice.InputMethodService;
import android.view.inputmethod.EditorInfo;

import unnamed.KeyboardPanel;
import unnamed.KeyboardSettings;
import unnamed.LayoutData;
import unnamed.SearchFramework;
import unnamed.SearchState;
import unnamed.ShortList;
import unnamed.SuggestionEngine;
import unnamed.SuggestionStripView;
import unnamed.TextInputState;

/**
 * Input method service that keeps its search nodes in 512-slot parallel arrays, reused modulo 512,
 * and passes the words it ranks there to SuggestionEngine as candidates.
 */
public class RuContextKeyboard extends InputMethodService implements
		KeyboardPanel.KeyboardActionListener,
		DialogInterface.OnDismissListener, SuggestionStripView.InputListener {

	private static RuContextKeyboard s_instance;
	private static LayoutData s_layoutData;
	private static long s_lastTime;
	private static int s_mode;
	private static int[] s_rgAccentColor = KeyboardSettings.darkKeyColors;

	private int m_inputPos;
	private int m_iGP;
	private int m_curGroup;
	private int m_lastWordIdx;

	private KeyboardPanel m_keyboardView;

	EditorInfo m_editorInfo;

	private int m_iSCNt;

	// range and key of the last node added, used to skip duplicates
	private int m_keyWidth;
	private int m_keyHeight;
	private int m_keyPadding;

	// cheapest and second cheapest nodes added so far
	private int m_bestIdx;
	private int m_bestCost;
	private int m_secondIdx;
	private int m_secondCost;

	private short m_cWeak;
	private int m_insertMode;

	private ShortList m_InList = new ShortList(32);

	// per-node state of the search queue, indexed by position & 0x1ff
	private int[] m_rgRangeStart = new int[512];
	private int[] m_rgRangeEnd = new int[512];
	private int[] m_rgChildStart = new int[512];
	private int[] m_rgChildEnd = new int[512];
	private short[] m_rgS2 = new short[512];
	private short[] m_rgS3 = new short[512];
	private int[] m_rgSourcePos = new int[512];
	private short[] m_rgPrevKey = new short[512];
	private short[] m_rgKeyDistance = new short[512];
	private int[] m_rgCost = new int[512];
	private short[] m_rgPrefix = new short[512];
	private byte[] m_rgChoice = new byte[512];
	private byte[] m_rgLength = new byte[512];
	private int[] m_rgWordIdx = new int[512];
	private short[] m_rgParentIdx = new short[512];
	private int[] m_rgSavedWordIdx = new int[512];
	private int[] m_rgPathRef = new int[512];
	private int[] m_rgChildRef = new int[512];
	private short[] m_rgGrpNode = new short[512];
	private int[] m_rgPairIdx = new int[512];
	private int[] m_rgApproxWordIdx = new int[512];
	private byte[] m_rgSplitPos = new byte[512];
	private byte[] m_rgSplitCount = new byte[512];
	private int[] m_rgSplitMask = new int[512];
	private short[] m_rgTypoState = new short[512];
	private byte[] m_rgTypoCount = new byte[512];

	private SearchState m_SS;

	class KeyFlags {
		boolean EnTab;
		boolean EnShf;
		boolean LockShf;
		boolean VisShf;

		private KeyFlags() {
		}
	}

	enum PopupKind {
		None,
		GearMenu,
		Confirmation,
		KeyboardVariantSelector,
		ClipContextMenu,
		EmojiPopupMenu,
		EditKeyMenu,
		EditKeyDialog
	}

	/**
	 * Ranks the trailing nodes of the ring and offers their words as candidates, trying later
	 * groups only while the maxSuggestions budget in headerLimit stays positive.
	 */
	private void PickTouchedKey() {
		int lengthLimit = SuggestionEngine.limits.lengthLimit;
		int extendedLimit = SuggestionEngine.limits.extendedLengthLimit;
		int headerLimit = SuggestionEngine.limits.maxSuggestions;

		// the three best scored nodes that have a word
		int best1 = -1;
		int score1 = -1;
		int best2 = -1;
		int score2 = -1;
		int best3 = -1;
		int score3 = -1;
		// node with the lowest cost among nodes that have a word
		int cheapIdx = -1;
		int cheapScore = -1;
		// the three costliest nodes without a word
		int open1 = -1;
		int openCost1 = -1;
		int open2 = -1;
		int openCost2 = -1;
		int open3 = -1;
		int openCost3 = -1;

		short lastGroup = m_rgGrpNode[m_inputPos - 1 & 0x1ff];
		// With m_iSCNt in 20..236 only nodes of the last group qualify; otherwise nodes of the
		// group before it count too.
		int nSqObj = m_iSCNt >= 20 && m_iSCNt <= 236 ? (int) lastGroup
				: lastGroup - 1;
		int inputPos = m_inputPos - 1;
		int irsMax = Math.max(0, m_inputPos - 512);

		// Scans from newest to oldest. irsMax stops the scan at the oldest slot not yet
		// overwritten. With m_inputPos 700 the scan covers 699 down to 188, and slot 699 & 0x1ff
		// is 187.
		for (; inputPos >= irsMax; inputPos--) {
			int iDmnTst = inputPos & 0x1ff;
			// The scan stops at the first node with a different m_rgS2, so only the trailing run
			// of nodes that share m_cWeak is ranked.
			if (m_rgS2[iDmnTst] != m_cWeak) {
				break;
			}
			short group = m_rgGrpNode[iDmnTst];
			if (group >= nSqObj) {
				int wordIdx = m_rgWordIdx[iDmnTst];
				if (wordIdx != m_iGP) {
					byte nColSv = m_rgLength[iDmnTst];
					int cost = m_rgCost[iDmnTst];
					int distance = m_rgKeyDistance[iDmnTst] + (lastGroup - group);
					int rangeStart = m_rgRangeStart[iDmnTst];
					int rangeEnd = m_rgRangeEnd[iDmnTst];

					if (m_rgSplitCount[iDmnTst] == 0 || nColSv >= 4
							|| hasDuplicateBytes(m_rgPrefix[iDmnTst], m_rgTypoState[iDmnTst])) {

						if (wordIdx == 0) {
							if (extendedLimit > lengthLimit
									&& SearchFramework.countMnFlagRange(rangeStart, extendedLimit) == nColSv) {
								int bestFreq = SearchFramework.getWordLength(wordIdx);
								wordIdx = rangeStart;
								// Keeps the most frequent entry among those that still match
								// nColSv, and the earliest one on ties. The result is cached in
								// m_rgWordIdx so later passes skip this search.
								while (rangeStart < rangeEnd) {
									rangeStart++;
									if (!SearchFramework.matchesSorted(rangeStart, nColSv)) {
										break;
									}
									int freq = SearchFramework.getWordLength(rangeStart);
									if (freq > bestFreq) {
										wordIdx = rangeStart;
									} else {
										freq = bestFreq;
									}
									bestFreq = freq;
								}
								m_rgWordIdx[iDmnTst] = wordIdx;
							}

							if (wordIdx == 0 && rangeStart <= 63487) {
								m_SS.rgNum = 0;
								m_SS.rcEnd = SearchFramework.getHeaderCount(rangeStart, m_SS.frq,
										m_rgLength[iDmnTst]);
								if (SearchFramework.fDwrtRgNum(m_SS, 26, 0)) {
									wordIdx = m_SS.icEnd;
									m_rgWordIdx[iDmnTst] = wordIdx;
								}
							}
						}

						if (wordIdx != 0) {
							int freq = SearchFramework.getWordLength(wordIdx);
							int bonus = distance <= 2 && cost <= 6
									? freq >= 253 ? 134217728 : freq >= 245 ? 100663296 : freq >= 228 ? 67108864 : 0
									: 0;
							// Needs cost of at least 1. While frequency stays below 256, any bonus
							// tier outweighs the largest quotient (255 << 16 = 16711680 at cost
							// 1), so near, cheap nodes with frequent words rank above all others.
							int score = (freq << 16) / cost + bonus;
							// Lower cost always wins and frequency only breaks ties. Cost 3 with
							// frequency 200 gives 509 << 16 | 200 = 33358024. This holds while
							// cost is below 512 and frequency below 65536.
							int cheapness = 512 - cost << 16 | freq;
							// score1 is written only after this chain. Every branch that doesn't
							// take the top slot resets score to score1, so the top score stays
							// unchanged.
							if (score > score1) {
								score3 = score2;
								best3 = best2;
								score2 = score1;
								best2 = best1;
								best1 = iDmnTst;
							} else if (score > score2) {
								score3 = score2;
								best3 = best2;
								score2 = score;
								best2 = iDmnTst;
								score = score1;
							} else if (score > score3) {
								score3 = score;
								best3 = iDmnTst;
								score = score1;
							} else {
								score = score1;
							}
							// A node with more than two typos never becomes cheapIdx. iDmnTst is
							// recomputed from inputPos on the next pass, so using it here to carry
							// the old cheapIdx doesn't disturb the scan.
							if (cheapness <= cheapScore || m_rgTypoCount[iDmnTst] > 2) {
								cheapness = cheapScore;
								iDmnTst = cheapIdx;
							}
							cheapScore = cheapness;
							cheapIdx = iDmnTst;
							score1 = score;
						} else if (cost > openCost1) {
							openCost3 = openCost2;
							open3 = open2;
							openCost2 = openCost1;
							open2 = open1;
							openCost1 = cost;
							open1 = iDmnTst;
						} else if (cost > openCost2) {
							openCost3 = openCost2;
							open3 = open2;
							openCost2 = cost;
							open2 = iDmnTst;
						} else if (cost > openCost3) {
							openCost3 = cost;
							open3 = iDmnTst;
						}
					}
				}
			}
		}

		SuggestionEngine.beginCandidates();
		// Stamps the current word in the recent table, indexed modulo 8192.
		SuggestionEngine.recentWords[m_iGP & 0x1fff] = SuggestionEngine.currentStamp;

		int rcchKey = TextInputState.composing.length();

		// The word next to the last one picked is offered first, if it still fits the composing
		// length.
		if (SearchFramework.matchesRangeProbe(m_lastWordIdx + 1, rcchKey)) {
			int idmnBest = m_lastWordIdx + 1;
			headerLimit = SearchFramework.readHeaderWord(idmnBest) <= extendedLimit
					? headerLimit - SearchFramework.tryInsertCandidate(idmnBest, -1,
							idmnBest <= 63487 ? (byte) 5 : (byte) 3, true, m_insertMode, (byte) 0, (short) 0)
					: headerLimit;
		} else if (SearchFramework.matchesRangeProbe(m_lastWordIdx, rcchKey)) {
			int idmnBest = m_lastWordIdx - 1;
			if (SearchFramework.readHeaderWord(idmnBest) <= extendedLimit) {
				headerLimit -= SearchFramework.tryInsertCandidate(idmnBest, -1,
						idmnBest <= 63487 ? (byte) 5 : (byte) 3, true, m_insertMode, (byte) 0, (short) 0);
			}
		}

		if (best1 >= 0) {
			int idmnBest = m_rgWordIdx[best1];
			if (SearchFramework.readHeaderWord(idmnBest) <= extendedLimit) {
				headerLimit -= SearchFramework.tryInsertCandidate(idmnBest, -1,
						idmnBest <= 63487 ? (byte) 5 : (byte) 3, true, m_insertMode, (byte) 0, (short) 0);
			}
		}

		if (headerLimit > 0) {
			if (best2 >= 0) {
				int idmnBest = m_rgWordIdx[best2];
				if (SearchFramework.readHeaderWord(idmnBest) <= extendedLimit) {
					SearchFramework.tryInsertCandidate(idmnBest, -1,
							idmnBest <= 63487 ? (byte) 5 : (byte) 3, true, m_insertMode, (byte) 0, (short) 0);
				}
			}

			if (headerLimit > 0) {
				if (cheapIdx >= 0) {
					int idmnBest = m_rgWordIdx[cheapIdx];
					if (SearchFramework.readHeaderWord(idmnBest) <= extendedLimit) {
						SearchFramework.tryInsertCandidate(idmnBest, -1,
								idmnBest <= 63487 ? (byte) 5 : (byte) 3, true, m_insertMode, (byte) 0, (short) 0);
					}
				}

				if (best3 >= 0) {
					int idmnBest = m_rgWordIdx[best3];
					if (SearchFramework.readHeaderWord(idmnBest) <= extendedLimit) {
						headerLimit -= SearchFramework.tryInsertCandidate(idmnBest, -1,
								idmnBest <= 63487 ? (byte) 5 : (byte) 3, true, m_insertMode, (byte) 0, (short) 0);
					}
				}

				if (headerLimit > 0) {
					if (open1 >= 0) {
						int idmnBest = probeCandidateCost(m_rgRangeStart[open1], m_rgLength[open1]);
						if (idmnBest != 0) {
							headerLimit -= SearchFramework.tryInsertCandidate(idmnBest, -1,
									idmnBest <= 63487 ? (byte) 5 : (byte) 3, true, m_insertMode, (byte) 0,
									(short) 0);
						}
					}

					if (headerLimit > 0) {
						if (open2 >= 0) {
							int idmnBest = probeCandidateCost(m_rgRangeStart[open2], m_rgLength[open2]);
							if (idmnBest != 0) {
								headerLimit -= SearchFramework.tryInsertCandidate(idmnBest, -1,
										idmnBest <= 63487 ? (byte) 5 : (byte) 3, true, m_insertMode, (byte) 0,
										(short) 0);
							}
						}

						if (headerLimit > 0) {
							if (open3 >= 0) {
								int idmnBest = probeCandidateCost(m_rgRangeStart[open3], m_rgLength[open3]);
								if (idmnBest != 0) {
									headerLimit -= SearchFramework.tryInsertCandidate(idmnBest, -1,
											idmnBest <= 63487 ? (byte) 5 : (byte) 3, true, m_insertMode, (byte) 0,
											(short) 0);
								}
							}

							// The prune fallback runs only when budget remains and no fixed
							// candidates exist.
							if (SuggestionEngine.fixedCandidates.isEmpty()) {
								pruneCandidates(m_iGP, 6, headerLimit);
							}
						}
					}
				}
			}
		}
	}

	private void ShowLDialog() {
		StringBuilder sLg = new StringBuilder();
		if (m_editorInfo == null) {
			sLg.append("inputType.attribute=null");
		} else {
			sLg.append(String.format(
					"T=0x%x\nO=0x%x\nF=%d\nN=%s\nP=%s",
					m_editorInfo.inputType, m_editorInfo.imeOptions,
					m_editorInfo.fieldId,
					m_editorInfo.fieldName == null ? "null"
							: m_editorInfo.fieldName,
					m_editorInfo.packageName == null ? "null"
							: m_editorInfo.packageName));
		}

		showMessageDialog(sLg.toString(), R.string.OK);
	}

	/**
	 * Returns -1 for any other id.
	 */
	private int getSelfLetterIndexById(final int id) {
		int index = -1;
		switch (id) {
		case R.id.latinLayoutEditor:
			index = 1;
			break;
		case R.id.cyrillicLayoutEditor:
			index = 0;
			break;
		case R.id.mainSymbolLayoutEditor:
			index = 3;
			break;
		case R.id.additionalSymbolLayoutEditor:
			index = 4;
			break;
		case R.id.numericalLayoutEditor:
			index = 6;
			break;
		}
		return index;
	}

	/**
	 * Returns 0 when there is no candidate, and callers skip 0. Ranges above 63487 are never
	 * searched.
	 */
	private int probeCandidateCost(int ptpIn, int len) {
		int lgt = 0;
		if (ptpIn <= 63487) {
			m_SS.rcEnd = SearchFramework.getHeaderCount(ptpIn, m_SS.frq, len);
			m_SS.rgNum = 0;
			if (SearchFramework.fDwrtRgNum(m_SS, 26, 0)) {
				lgt = m_SS.icEnd;
			}
		}
		return lgt;
	}

	private int pruneCandidates(int iColIndexCst, int cstMin, int headerLimit) {
		int extendedLimit = SuggestionEngine.limits.extendedLengthLimit;
		m_InList.count = SearchFramework.parseHeaderWord(
				iColIndexCst, m_InList.values);
		SearchFramework.applyRule(m_InList);
		int rcchKey = m_InList.count;

		if (rcchKey >= cstMin) {
			int nSbSt = SearchFramework.findBackwardMatch(
					m_InList.values, 0, rcchKey);
			// A missing match, or a match at 0 with more than six values, trims one value.
			// Otherwise at most two values are trimmed.
			if ((nSbSt < 0) || (nSbSt == 0 && m_InList.count > 6)) {
				nSbSt = 1;
			} else {
				if (nSbSt > 2) {
					nSbSt = 2;
				}
			}
			int nSbEnd = rcchKey;
			// The untrimmed values form the search key. For example, 8 values with a backward
			// match at 5 trim 2, which leaves a 6-value key and accepts words up to length 9.
			int i99 = rcchKey - nSbSt;
			m_SS.rcEnd = i99;

			for (int i = 0; i < i99; i++) {
				m_SS.frq[i] = SearchFramework.charWeightTable[m_InList.values[i]];
			}

			m_SS.rgNum = 0;

			// longest word length accepted for the candidates
			nSbSt = nSbEnd + (nSbSt > 1 ? 1 : 2);

			int ichBest = 0;
			int scoreMid = -1;
			int ichMid = 0;
			int scoreLow = -1;
			int ichLow = 0;

			if (SearchFramework.fDwrtRgNum(m_SS, 7, 0)) {
				int colStart = m_SS.rgNum;
				int colEnd = m_SS.rgEnd;
				int scoreBest = -1;

				// The best three are not reset between ranges. A later range only brings in words
				// that beat them, and the current three are passed to tryInsertCandidate again.
				while (true) {
					int ich = colStart;

					while (ich < colEnd) {
						// The word being pruned against is never offered as its own candidate.
						if (ich == iColIndexCst) {
							ich++;
							continue;
						}
						int cstLw = SearchFramework.countMnFlagRange(ich, extendedLimit);
						if ((cstLw > nSbSt) || (cstLw == 0)) {
							ich++;
							continue;
						}
						int ddivb = SearchFramework.getWordLength(ich);
						if (ddivb > scoreBest) {
							ichLow = ichMid;
							scoreLow = scoreMid;
							ichMid = ichBest;
							scoreMid = scoreBest;
							ichBest = ich;
							scoreBest = ddivb;
						} else if (ddivb > scoreMid) {
							ichLow = ichMid;
							scoreLow = scoreMid;
							ichMid = ich;
							scoreMid = ddivb;
						} else if (ddivb > scoreLow) {
							ichLow = ich;
							scoreLow = ddivb;
						}
						ich++;
					}

					if (ichBest != 0) {
						headerLimit -= SearchFramework.tryInsertCandidate(ichBest, -1,
								ichBest <= 63487 ? (byte) 5 : (byte) 3, true, m_insertMode,
								(byte) scoreBest, (short) 0);
						if (headerLimit > 0 && ichMid != 0) {
							headerLimit -= SearchFramework.tryInsertCandidate(ichMid, -1,
									ichMid <= 63487 ? (byte) 5 : (byte) 3, true, m_insertMode,
									(byte) scoreMid, (short) 0);
							if (headerLimit > 0 && ichLow != 0) {
								headerLimit -= SearchFramework.tryInsertCandidate(ichLow, -1,
										ichLow <= 63487 ? (byte) 5 : (byte) 3, true, m_insertMode,
										(byte) scoreLow, (short) 0);
							}
						}
					}
					// Stops when the budget runs out or the search reports no further range.
					if (headerLimit <= 0 || colStart == m_SS.nextRgNum) {
						return headerLimit;
					}
					colStart = m_SS.nextRgNum;
					colEnd = m_SS.nextRgEnd;
				}
			}
		}

		return headerLimit;
	}

	/**
	 * Stores a child of idmnCstPrnt and returns its slot. Returns -1 when the node repeats the
	 * last one stored, has no range, or exceeds two typos.
	 */
	private int addNode(int idmnCstPrnt, short cst, short prn, int cch,
			int iTabPrnt, short cchAdd, short cstAdd, int rcchPath, int ichChild,
			short csCKey, byte choice) {
		int iColIndexTab = m_rgRangeStart[idmnCstPrnt];
		int ichEnd = m_rgRangeEnd[idmnCstPrnt];
		int lKey = cst | csCKey << 16;
		int idmn;

		// A node with the same parent range and the same key pair as the last stored node is
		// rejected without using a slot.
		if (iColIndexTab == m_keyWidth && lKey == m_keyPadding
				&& ichEnd == m_keyHeight) {
			idmn = -1;
		} else {
			byte nIdx = m_rgLength[idmnCstPrnt];
			int rcchMic = nIdx + 1;
			byte csCType = SuggestionEngine.keyClassTable[cst];
			short typoState = m_rgTypoState[idmnCstPrnt];
			short prefix;
			int typoCount;
			// packed range: bits 0-18 start, bits 19-37 end, bit 38 set when the range holds words
			long ChRez;

			if (csCKey != 0 && csCKey != cst) {
				switch (nIdx) {
				case 0:
					prefix = (short) (cst << 8 | csCKey);
					ChRez = findRange(idmnCstPrnt, 0, 0, 1, prefix, cst);
					break;
				case 1:
					prefix = (short) (m_rgPrefix[idmnCstPrnt] & 0xff | cst << 8);
					ChRez = findRange(idmnCstPrnt, 0, 0, 2, prefix, cst);
					break;
				default: {
					prefix = m_rgPrefix[idmnCstPrnt];
					long altRange = findRange(idmnCstPrnt, iColIndexTab, ichEnd, nIdx, prefix, csCKey);
					if (altRange == 0L) {
						return -1;
					}
					ChRez = findRangeFrom(idmnCstPrnt, (int) (0x7ffffL & altRange),
							(int) (altRange >>> 19 & 0x7ffffL), rcchMic, prefix, cst);
					break;
				}
				}
				typoCount = m_rgTypoCount[idmnCstPrnt];
				rcchMic++;
			} else {
				prefix = m_rgPrefix[idmnCstPrnt];
				ChRez = findRange(idmnCstPrnt, iColIndexTab, ichEnd, nIdx, prefix, cst);
				if (rcchMic > 5) {
					// Looks up a bitmask word indexed by the grandparent's and the new key's
					// class, then tests the bit for the parent's class. A clear bit counts one
					// more typo, and a third typo rejects the node. This applies only from length
					// 6 on.
					typoCount = ((SearchFramework.dictionaryBuffer.getInt(
							((typoState & 0x3e0 | csCType) << 2) + SuggestionEngine.typoTableOffset)
							& 1 << (typoState & 0x1f)) == 0 ? 1 : 0) + m_rgTypoCount[idmnCstPrnt];
					if (typoCount > 2) {
						return -1;
					}
				} else {
					typoCount = 0;
				}
			}

			if (ChRez == 0L) {
				idmn = -1;
			} else {
				// m_inputPos advances only when a node is stored, so a -1 return leaves it
				// unchanged.
				idmn = m_inputPos & 0x1ff;
				int wordStart = (int) (0x7ffffL & ChRez);
				int wordEnd = (int) (ChRez >>> 19 & 0x7ffffL);
				boolean hasWords = (0x4000000000L & ChRez) != 0L;

				switch (rcchMic) {
				case 1:
					m_rgPrefix[idmn] = cst;
					break;
				case 2:
					m_rgPrefix[idmn] = (short) (cst << 8 | prefix);
					break;
				default:
					m_rgPrefix[idmn] = m_rgPrefix[idmnCstPrnt];
					break;
				}
				// Keeps key classes in 5-bit fields with the newest in the low bits, which the
				// typo lookup reads.
				m_rgTypoState[idmn] = (short) (typoState << 5 | csCType);
				m_rgTypoCount[idmn] = (byte) typoCount;
				m_rgRangeStart[idmn] = wordStart;
				m_rgRangeEnd[idmn] = wordEnd;
				m_rgS3[idmn] = cst;
				m_rgPrevKey[idmn] = prn;
				m_rgSourcePos[idmn] = cch;
				m_rgCost[idmn] = iTabPrnt;
				m_rgS2[idmn] = cstAdd;
				m_rgLength[idmn] = (byte) rcchMic;
				m_rgChildStart[idmn] = 0;
				m_rgChildEnd[idmn] = 0;
				m_rgParentIdx[idmn] = (short) idmnCstPrnt;
				m_rgSavedWordIdx[idmn] = 0;
				m_rgApproxWordIdx[idmn] = 0;
				m_rgChildRef[idmn] = ichChild;
				m_rgPathRef[idmn] = rcchPath;
				m_rgGrpNode[idmn] = (short) m_curGroup;
				m_rgSplitPos[idmn] = csCKey != 0 ? (byte) rcchMic : m_rgSplitPos[idmnCstPrnt];
				m_rgSplitCount[idmn] = (byte) (csCKey != 0 ? m_rgSplitCount[idmnCstPrnt] + 1
						: (int) m_rgSplitCount[idmnCstPrnt]);
				// Bit rcchMic - 2 marks a split at this length. A split from a root node gives
				// rcchMic 2 and sets bit 0.
				m_rgSplitMask[idmn] = csCKey != 0 ? m_rgSplitMask[idmnCstPrnt] | 1 << rcchMic - 2
						: m_rgSplitMask[idmnCstPrnt];
				m_rgKeyDistance[idmn] = cchAdd;
				// Choice 8 marks a node whose length is below cstAdd or more than six beyond it.
				m_rgChoice[idmn] = rcchMic < cstAdd || rcchMic > cstAdd + 6 ? (byte) 8 : choice;

				m_keyWidth = iColIndexTab;
				m_keyHeight = ichEnd;
				m_keyPadding = lKey;

				if (iTabPrnt < m_bestCost) {
					m_secondCost = m_bestCost;
					m_secondIdx = m_bestIdx;
					m_bestCost = iTabPrnt;
					m_bestIdx = idmn;
				} else if (iTabPrnt < m_secondCost) {
					m_secondCost = iTabPrnt;
					m_secondIdx = idmn;
				}

				int pairWord = 0;
				int lengthLimit = SuggestionEngine.limits.lengthLimit;
				int iMxc;
				int bestFreq;
				int bestWord;

				// pick the most frequent word at the start of the range
				if (rcchMic > 1 && hasWords) {
					bestFreq = SearchFramework.getWordLength(wordStart);
					iMxc = wordStart;
					// wordStart is reused to track the most frequent entry once m_rgRangeStart is
					// stored, so bestWord ends as that entry. iMxc is left at the first
					// non-matching entry and seeds the approximate search below.
					while (true) {
						iMxc++;
						if (iMxc == wordEnd) {
							bestWord = wordStart;
							break;
						}
						if (!SearchFramework.matchesSorted(iMxc, rcchMic)) {
							bestWord = wordStart;
							break;
						}
						int freq = SearchFramework.getWordLength(iMxc);
						if (freq > bestFreq) {
							wordStart = iMxc;
						} else {
							freq = bestFreq;
						}
						bestFreq = freq;
					}
				} else {
					bestFreq = 0;
					bestWord = 0;
					iMxc = wordStart;
				}

				int wordLength = 0;
				int ddwi;
				int srCW;

				if (rcchMic < 4 && m_rgSplitCount[idmn] != 0
						&& !hasDuplicateBytes(m_rgPrefix[idmn], m_rgTypoState[idmn])) {
					m_rgPairIdx[idmn] = 0;
					srCW = 0;
					ddwi = 0;
				} else {
					srCW = getValidIndexFromPair(idmn);
					if (srCW != 0 && (rcchMic > 2 || bestWord == 0 || bestFreq < 255)
							&& (wordLength = SearchFramework.readHeaderWord(0x7fffffff & srCW)) <= lengthLimit) {
						m_rgPairIdx[idmn] = srCW;
						if (cchAdd == 1 && iTabPrnt < s_maxCostByLength[rcchMic]) {
							// The top bit of the pair index is a flag. Flagged pairs score by cost
							// alone, as 512 - cost tagged with bit 29. The 16711680 below is 255
							// << 16, the score a frequency of 255 would get.
							if ((0x80000000 & srCW) != 0) {
								pairWord = srCW & 0x7fffffff;
								ddwi = 512 - iTabPrnt | 0x20000000;
							} else {
								int bonus = cchAdd <= 2 && iTabPrnt <= 6
										? iTabPrnt <= 1 ? 268435456 : 134217728
										: 0;
								ddwi = 16711680 / iTabPrnt + bonus;
								pairWord = srCW;
							}
						} else {
							ddwi = 0;
						}
					} else {
						m_rgPairIdx[idmn] = 0;
						srCW = 0;
						ddwi = 0;
					}
				}

				if (bestWord != 0 && (wordLength = SearchFramework.readHeaderWord(bestWord)) <= lengthLimit) {
					m_rgWordIdx[idmn] = bestWord;
					if (pairWord == 0 && SearchFramework.matchesMaskAtOffset(bestWord, SuggestionEngine.wordFilter)) {
						ddwi = (cchAdd <= 2 && iTabPrnt <= 6
								? iTabPrnt <= 1 && bestFreq >= 233 ? 268435456
										: bestFreq >= 253 ? 134217728
												: bestFreq >= 245 ? 100663296
														: bestFreq >= 233 ? 67108864 : 0
								: 0)
								+ (bestFreq << 16) / iTabPrnt;
					} else {
						bestWord = pairWord;
					}
				} else {
					m_rgWordIdx[idmn] = 0;
					if (pairWord == 0 && rcchMic > 2 && iMxc < 63487 && iTabPrnt < 6) {
						int span = wordEnd - iMxc;
						// Ranges of up to 2 entries, or up to 12 at cost below 5, get a fuzzy
						// search allowing up to eight extra letters. Longer ranges use the plain
						// best-word search, and only below length 6.
						if (span <= 2 || span <= 12 && iTabPrnt < 5) {
							bestWord = SearchFramework.findApproxWord(iMxc, wordEnd, rcchMic + 8, lengthLimit,
									SuggestionEngine.wordFilter);
							if (bestWord != 0) {
								int baseLength = SearchFramework.getBaseLength(bestWord);
								int freq = SearchFramework.getWordLength(bestWord);
								// Accepts a word that is very frequent, or whose base length is at
								// most a quarter longer than the typed length; at length 8 that is
								// up to 10. The quotient divides by cost + 2, so approximate words
								// score below exact ones of equal frequency.
								if (freq >= 253 || baseLength <= (rcchMic >>> 2) + rcchMic) {
									ddwi = (cchAdd <= 2 && iTabPrnt <= 6
											? freq >= 253 ? 134217728 : freq >= 245 ? 100663296 : freq >= 228 ? 67108864 : 0
											: 0) + (freq << 16) / (iTabPrnt + 2);
									m_rgApproxWordIdx[idmn] = bestWord;
								}
							}
						} else if (rcchMic < 6) {
							bestWord = SearchFramework.findBestWord(iMxc, wordEnd, SuggestionEngine.wordFilter);
							if (bestWord != 0) {
								int baseLength = SearchFramework.getBaseLength(bestWord);
								int freq = SearchFramework.getWordLength(bestWord);
								if (freq >= 253 || baseLength <= (rcchMic >>> 2) + rcchMic) {
									int bonus = cchAdd > 2 ? 0 : 134217728;
									ddwi = (freq << 16) / (iTabPrnt + 2) + bonus;
									m_rgApproxWordIdx[idmn] = bestWord;
								}
							}
						} else {
							bestWord = pairWord;
						}
					} else {
						bestWord = pairWord;
					}
				}

				if (bestWord != 0) {
					// long words get 5/16 of the score
					addCandidate(bestWord, wordLength > 64 ? ddwi * 5 >>> 4 : ddwi, cstAdd, m_inputPos,
							bestWord == srCW);
				}
				m_inputPos++;
			}
		}
		return idmn;
	}
}
