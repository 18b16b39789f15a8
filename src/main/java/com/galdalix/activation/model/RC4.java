package com.galdalix.activation.model;

public class RC4 {
	// Internal state.
	private short[] KeyState;

	private short[] State;
	private int X;
	private int Y;

	// Public constructor, which accepts an array of bytes to use as the key.
	public RC4(byte[] Key) {
		// Current position in the key.
		int KeyIndex = 0;

		// Index of the element to swap with.
		int Index2 = 0;

		// Allocate the primary keystate, that will stay static.
		KeyState = new short[256];

		// Set the primary keystate to its initial values.
		for (int Counter = 0; Counter < KeyState.length; Counter++) {

			// Set the initial primary keystate.
			KeyState[Counter] = (short) Counter;
		}

		// Shuffle the primary KeyState based on the key bytes.
		int KeyElement;
		for (int Counter = 0; Counter < KeyState.length; Counter++) {
			if (Key[KeyIndex] < 0)
				KeyElement = Key[KeyIndex] + 256;
			else
				KeyElement = Key[KeyIndex];
			// Compute the index to swap with.
			Index2 = (KeyElement + KeyState[Counter] + Index2) % KeyState.length;

			// Switch elements in the primary array.
			short Temp = KeyState[Counter];
			KeyState[Counter] = KeyState[Index2];
			KeyState[Index2] = Temp;
			// Increment the key index.
			KeyIndex = (KeyIndex + 1) % Key.length;
		}
	}

	// Initializes the encryption/decryption engine.
	public void Initialize() {
		// Create a new state based on the primary keystate.
		X = 0;
		Y = 0;

		State = new short[KeyState.length];
		for (int Counter = 0; Counter < State.length; Counter++) {
			// Copy each element from the keystate.
			State[Counter] = KeyState[Counter];
		}
	}

	// Resets the internal state to null.
	public void Finalize() {
		// Set the state to a null reference type.
		State = null;
	}

	// XORs the input buffer with the RC4 keystream into the output buffer;
	// a byte that would come out as zero is copied from the input unchanged.
	public void Update(byte[] Input, byte[] Output) {
		// Implement the RC4 algo.
		int X = this.X;
		int Y = this.Y;
		int Counter = 0;

		while (Counter < Input.length) {
			X = (X + 1) % State.length;
			Y = (State[X] + Y) % State.length;
			short Temp = State[X];
			State[X] = State[Y];
			State[Y] = Temp;

			// Use EXOR to produce the keystream byte.
			int XorIndex = (State[X] + State[Y]) % State.length;
			byte tbyte = (byte) (Input[Counter] ^ (byte) State[XorIndex]);
			int number = (int) tbyte;
			number = (number < 0) ? number + 256 : number;
			if (number > 256)
				System.out.println("ouch");
			if (number == 0) {
				Output[Counter] = Input[Counter];
			} else {
				Output[Counter] = (byte) (number);
			}

			Counter++;
		}

		this.X = X;
		this.Y = Y;
	}
}
