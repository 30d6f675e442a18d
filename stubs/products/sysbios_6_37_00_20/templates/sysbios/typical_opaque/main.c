/* Sample application source of the "Typical SYS/BIOS application (fixed settings)" template. */
int main(void)
{
    return 0;
}
