import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Assembler for the trigger programs of the game data: one byte[] per instruction (opcode, then
 * little-endian operands), jumps given as labels and resolved to instruction indices. The label
 * "end" is one past the last instruction, so jumping there ends the program. The subclasses name
 * the opcodes of each interpreter: Abt (Unit ability), Act (unit action), Cmd (command) and Mst
 * (map scenario). An opcode an interpreter does not know would loop forever, so only these are
 * written.
 */
class Script<S extends Script<S>> {

	private final List<ByteArrayOutputStream> code = new ArrayList<>();
	private final List<Object[]> jumps = new ArrayList<>();	// instruction, offset, label
	private final HashMap<String, Integer> labels = new HashMap<>();

	S label(String name) {
		labels.put(name, code.size());
		return self();
	}

	S op(int opcode) {
		code.add(new ByteArrayOutputStream());
		return i8(opcode);
	}

	S i8(int v) {
		code.get(code.size() - 1).write(v);
		return self();
	}

	S bool(boolean v) {
		return i8(v ? 1 : 0);
	}

	S i16(int v) {
		return i8(v).i8(v >>> 8);
	}

	S i32(int v) {
		return i16(v).i16(v >>> 16);
	}

	S raw(byte[] data) {
		code.get(code.size() - 1).write(data, 0, data.length);
		return self();
	}

	/** A jump operand (i16 instruction index). */
	S to(String label) {
		jumps.add(new Object[] {code.size() - 1, code.get(code.size() - 1).size(), label});
		return i16(0);
	}

	@SuppressWarnings("unchecked")
	private S self() {
		return (S) this;
	}

	byte[][] build() {
		labels.putIfAbsent("end", code.size());
		byte[][] out = new byte[code.size()][];
		for (int i = 0; i < out.length; ++i) out[i] = code.get(i).toByteArray();
		for (Object[] j : jumps) {
			Integer at = labels.get((String) j[2]);
			if (at == null) throw new IllegalStateException("no label " + j[2]);
			out[(Integer) j[0]][(Integer) j[1]] = (byte) (int) at;
			out[(Integer) j[0]][(Integer) j[1] + 1] = (byte) (at >>> 8);
		}
		return out;
	}

	/**
	 * Target condition read by Unit.targetCondition / isTarget: i32 type mask (0 any), unit index
	 * list, no degree tests, relation (0 enemy, 5 same owner, 9 any), no building-state test, no
	 * buff tests.
	 */
	static byte[] condition(int mask, int relation, int... units) {
		Xmf x = new Xmf().i32(mask).i8(units.length);
		for (int u : units) x.i16(u);
		return x.i8(0).i8(relation).i8(0).i8(0).bytes();
	}

	/** Ability script (Unit.ability): the value of one ability. */
	static class Abt extends Script<Abt> {
		Abt set(int v) { op(0); i16(v); return this; }
		/** Adds level * extra of the player's upgrade. */
		Abt addUpgrade(int upgrade, int extra) { op(8); i16(upgrade); i8(extra); return this; }
	}

	/** Unit action script (Unit.execute). */
	static class Act extends Script<Act> {
		static final int LOOP = 0;
		/** How stop yields: 1 ends the tick, 2 also lets a new order take over. */
		static final int YIELD = 1, INTERRUPT = 2;

		Act motion(int slot, int anim, int delay, int mode) { op(0); i8(slot); i8(anim); i8(delay); i8(mode); return this; }
		/** Finds an enemy: in range goes on, out of range jumps to move, none to idle, bad target to invalid. */
		Act watch(String move, String idle, String invalid) { op(8); to(move); to(idle); to(invalid); return this; }
		Act attack() { op(9); return this; }
		/** Walks to the target (offset 0: as near as the path allows); while walking it yields and jumps to again. */
		Act move(int offset, String again) { op(28); i8(offset); bool(false); to(again); return this; }
		Act sendCall(String fail) { op(33); to(fail); return this; }
		Act unload(boolean all) { op(35); bool(all); return this; }
		Act findResource(int kind, String none) { op(36); i8(kind); to(none); return this; }
		Act occupy(String moveOn, String none) { op(37); to(moveOn); to(none); return this; }
		Act gather(int amount) { op(38); i8(amount); return this; }
		Act findBase(String none) { op(39); to(none); return this; }
		Act returnCargo(String moveOn, String none) { op(40); to(moveOn); to(none); return this; }
		/** Mineral cargo goes on, oil cargo jumps to oil, no cargo to none. */
		Act hasCargo(String oil, String none) { op(41); to(oil); to(none); return this; }
		/** type 1: the worker stays until the building is done. */
		Act startBuild(int unit, int type, String fail) { op(44); i16(unit); i8(type); to(fail); return this; }
		/** Goes on while (1 << building state) & mask. */
		Act isBuilding(int mask, String otherwise) { op(49); i8(mask); to(otherwise); return this; }
		Act await(int ticks) { op(63); i8(ticks); return this; }
		Act stop(int type, String to) { op(69); i8(type); to(to); return this; }
	}

	/** Command script (Unit.executeCommand); ret codes as in CommandReturn. */
	static class Cmd extends Script<Cmd> {
		static final int EMPTY = 0, UNABLED = 1, RETRY = 2, HIDDEN = 3, STOP = 5, CONTINUE = 6;

		Cmd isTargeting(String none) { op(5); to(none); return this; }
		Cmd isTarget(byte[] condition, String otherwise) { op(6); raw(condition); to(otherwise); return this; }
		Cmd isTransporting(String empty) { op(15); to(empty); return this; }
		/** Mineral goes on, oil jumps to oil, nothing to gather to none. */
		Cmd gatherReady(String oil, String none) { op(17); to(oil); to(none); return this; }
		Cmd isBuilding(int mask, String otherwise) { op(18); i8(mask); to(otherwise); return this; }
		Cmd buildReady(int unit, String busy, String fail) { op(19); i16(unit); to(busy); to(fail); return this; }
		Cmd rallyPoint() { op(20); return this; }
		Cmd produce(int unit, String busy, String fail) { op(22); i16(unit); to(busy); to(fail); return this; }
		Cmd cancelProduce(String busy, String none) { op(23); to(busy); to(none); return this; }
		Cmd upgrade(int upgrade, String poor, String fail) { op(25); i16(upgrade); to(poor); to(fail); return this; }
		Cmd cancelUpgrade(String none) { op(26); to(none); return this; }
		Cmd message(int msg) { op(28); i16(msg); return this; }
		Cmd tab(int tab) { op(29); i8(tab); return this; }
		/** Goes on with the trigger and action of another command of the tab. */
		Cmd command(int slot) { op(30); i8(slot); bool(false); return this; }
		Cmd hostile() { op(33); return this; }
		Cmd ret(int code) { op(35); i8(code); return this; }
	}

	/** Map scenario (GameLayer.processMapSetting). */
	static class Mst extends Script<Mst> {
		static final int VICTORY = 1;

		Mst meleeInit() { op(0); return this; }
		/** Ends the game once fewer than two alliances own a building, else goes on and ends the pass. */
		Mst meleeGame() { op(1); return this; }
		Mst jump(String to, boolean endPass) { op(12); to(to); bool(endPass); return this; }
		Mst gameEnd(int result) { op(40); i8(result); bool(false); return this; }
		/** Goes on when the player holds at least amount of the resource, else jumps. */
		Mst hasResource(int player, int kind, int amount, String otherwise, boolean endPass) {
			op(50); bool(true); raw(new byte[] {1, (byte) player}); i8(kind); bool(false); i32(amount); bool(true); to(otherwise); bool(endPass);
			return this;
		}
	}
}
