/* Sample application source of the "DSP/BIOS 5 hello example" template. */
void main(void)
{
}
